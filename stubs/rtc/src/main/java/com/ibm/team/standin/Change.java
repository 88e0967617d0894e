/* Stand-in for IBM's RTC plain-Java client library (see stubs/rtc, README): one file's change in a change set. */
package com.ibm.team.standin;

import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IVersionableHandle;

/** kind 1 added (no before state), 2 modified, 16 deleted (no after state). */
record Change(int kind, IVersionableHandle beforeState, IVersionableHandle afterState) implements IChange {
}
