/*
 * Four kinds of change: added, deleted, modified or renamed.
 */
package net.ralrolin.scmi.ram.entity;

public enum RAMChangeType
{
    ADD,
    DELETE,
    MODIFY,
    RENAME,
}
