/*
 * Holds a static instance slot and a mutable set of id strings.
 */
package lib.voip.contacts;

import java.util.HashSet;

public class ContactRegistry {

    public static ContactRegistry instance;

    public HashSet<String> idSet = new HashSet<>();

}
