/*
 * Class with no fields whose constructor accepts a contact id string.
 */
package lib.voip.contacts;

public class ContactKey {

    public ContactKey(String contactId) {
    }


}
