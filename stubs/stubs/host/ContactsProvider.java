package stubs.host;

/**
 * Stand-in for the phone's address book (ContactsContract), which Robolectric, the host here, does
 * not have: the raw contacts, each with the account it belongs to, kept in memory. The app removes
 * those of its account when the user data is reset.
 */
public class ContactsProvider extends TableProvider {

    @Override
    protected void createTables() {
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, deleted INTEGER DEFAULT 0)");
    }
}
