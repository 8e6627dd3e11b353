/*
 * Opens one mail store connection and keeps its INBOX folder open read-write in the shared store
 * and folder fields. The constructor gets a session, connects the store, finds INBOX under the
 * default folder and opens it. The other methods then count messages, wrap them as Received
 * objects or flag them deleted. close releases both fields, after which every accessor fails
 * through checkFolder.
 */
package it.quarozo.util.mailer;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * the connection to the INBOX folder of a mailstore
 */
public class ReceiveSession {
    protected Store store = null;
    protected Folder folder = null;
    static final String mbox = "INBOX";
    public ReceiveSession(String protocol, String host, int port, String user, String password) throws MessagingException {
        this(protocol, host, port, user, password, null);
    }
    public ReceiveSession(String protocol, String host, int port, String user, String password, Properties props) throws MessagingException {
        // With no properties given, the JVM system properties configure the session, so mail
        // settings set there take effect.
        if (props==null) props = System.getProperties();
        Session session = Session.getInstance(props, null);

        if ( protocol!=null )
            store = session.getStore(protocol);
        else
            store = session.getStore();

        // The no-argument connect, which uses only session properties, is chosen only when host,
        // user and password are all null; otherwise port is passed through as given.
        if ( host==null && user==null && password==null)
            store.connect();
        else
            store.connect(host, port, user, password);

        folder = store.getDefaultFolder();
        if ( folder == null )
            throw new MessagingException("ReceiveSession: no default folder");

        folder = folder.getFolder(mbox);
        if ( folder == null )
            throw new MessagingException("ReceiveSession: invalid folder: "+ mbox);

        // Read-write mode is required because removeMessage changes message flags.
        folder.open(Folder.READ_WRITE);
    }

    private void checkFolder() throws MessagingException {
        if (folder==null) throw new MessagingException("checkFolder: invalid folder");
    }

    public int getMessageCount() throws MessagingException {
        checkFolder();
        return folder.getMessageCount();
    }

    public Received getMessage(int msgnum) throws MessagingException {
        checkFolder();
        return new Received( folder.getMessage(msgnum) );
    }

    public Received getMessage(int msgnum, boolean raw) throws MessagingException {
        checkFolder();
        return new Received( folder.getMessage(msgnum), raw );
    }

    /**
     * JavaMail message numbers start at 1; this only flags the message, and it is expunged when
     * close runs.
     */
    public void removeMessage(int msgnum) throws MessagingException {
        checkFolder();
        folder.setFlags(msgnum, msgnum, new Flags(Flags.Flag.DELETED), true);
    }

    public void close() throws MessagingException {
        // Closing with expunge true permanently deletes every message flagged by removeMessage.
        if (folder!=null) folder.close(true);
        if (store!=null) store.close();
        // Nulling both fields lets close run twice safely and makes later accessors throw instead
        // of using a closed folder.
        folder=null;
        store=null;
    }

    @Override
    protected void finalize() throws MessagingException {
        close();
    }

}
