/* Stand-in for IBM's RTC plain-Java client library (see stubs/rtc, README): the items of a repository kept as a folder. */
package com.ibm.team.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;

/** An item: its handle is the item itself. Its id is made from where it is in the folder, so it stays the same. */
abstract class Item implements IItem {
    private final UUID id;
    private final String name;

    Item(String seed, String name) {
        this.id = new UUID(id(seed));
        this.name = name;
    }

    static String id(String seed) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(seed.getBytes(StandardCharsets.UTF_8));
            return "_" + Base64.getUrlEncoder().withoutPadding().encodeToString(md5);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public UUID getItemId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
