/* Stand-in for IBM's RTC plain-Java client library (see stubs/rtc, README): a user, named by a change set's author. */
package com.ibm.team.standin;

import com.ibm.team.repository.common.IContributor;

class Contributor extends Item implements IContributor {
    Contributor(String name) {
        super("user:" + name, name);
    }
}
