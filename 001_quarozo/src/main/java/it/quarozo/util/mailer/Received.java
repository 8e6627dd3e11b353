/*
 * Wraps one JavaMail message and flattens its MIME tree into a list of leaf parts. Unless built
 * raw, the constructor walks multipart bodies and embedded messages and keeps only non-container
 * parts, which leafCount and leaf then read by index. The remaining methods read the message
 * itself: joined address lists, headers, subject, date and a cached copy of the body stream.
 */
package it.quarozo.util.mailer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

public class Received {
    /**
     * Leaf parts in depth-first order; stays empty when the object was built raw.
     */
    private Vector parts = new Vector();
    private Message theMessage;

    /**
     * Example: multipart/mixed holding text/plain and a message/rfc822 whose body is
     * multipart/alternative with two parts gives three leaves: the text, then the two
     * alternatives.
     */
    private void parse(Part part) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            int count = multipart.getCount();
            for (int index = 0; index < count; index++) {
                parse(multipart.getBodyPart(index));
            }
            return;
        }
        if (part.isMimeType("message/rfc822")) {
            parse((Part) part.getContent());
        } else {
            parts.addElement(part);
        }
    }

    /**
     * Returns an empty string when there is no From header; several senders are joined with a
     * comma and no space.
     */
    public String from() throws MessagingException {
        Address[] from = theMessage.getFrom();
        String retval = new String("");
        if (from != null) {
            for (int index = 0; index < from.length; index++) {
                retval += (index != 0 ? "," : "") +
                        from[index].toString();
            }
            return retval;
        } else {
            return retval;
        }
    }

    public String to() throws MessagingException {
        return to(",");
    }

    /**
     * The separator goes only between entries, so two recipients with "; " give "a; b"; the result
     * is empty when there are no To recipients.
     */
    public String to(String sep) throws MessagingException {
        Address[] to = theMessage.getRecipients(Message.RecipientType.TO);
        if (to == null)
            return "";
        String retval = new String("");
        for (int index = 0; index < to.length; index++) {
            retval += (index != 0 ? sep : "") +
                    to[index].toString();
        }
        return retval;
    }

    public String cc() throws MessagingException {
        return cc(",");
    }

    public String cc(String sep) throws MessagingException {
        Address[] cc = theMessage.getRecipients(Message.RecipientType.CC);
        if (cc == null)
            return "";
        String retval = new String("");
        if (cc != null) {
            for (int index = 0; index < cc.length; index++) {
                retval += (index != 0 ? sep : "") +
                        cc[index].toString();
            }
            return retval;
        } else {
            return retval;
        }
    }

    public String subject() throws MessagingException {
        return theMessage.getSubject();
    }

    /**
     * Each header becomes "Name: value" followed by CRLF, in the order the message returns them.
     */
    public String getHeaders() throws MessagingException {
        StringBuffer result = new StringBuffer();
        Header h;
        for (Enumeration e = theMessage.getAllHeaders(); e.hasMoreElements();) {
            h = (Header) e.nextElement();
            result.append(h.getName()+": "+h.getValue()+"\r\n");
        }
        return result.toString();
    }

    public String getHeader(String name, String delimiter) throws MessagingException {
        String result[] = theMessage.getHeader(name);

        // Returns an empty string for a missing header; repeated headers are joined, e.g. two
        // values with " " give "v1 v2".
        if (result == null || result[0]==null)
            return "";
        else {
            StringBuffer retval = new StringBuffer();
            for (int j=0; j<result.length; j++) {
                retval.append( (j>0?delimiter:"") + result[j]);
            }
            return retval.toString();
        }
    }

    /**
     * Falls back to Content-ID when Message-ID is missing or blank.
     */
    public String getMessageID() throws MessagingException {
        String result=getHeader("Message-ID", " ");
        if (result==null || result.trim().length()==0) {
            result=getHeader("Content-ID", " ");
        }
        return result;
    }

    public Date date() throws MessagingException {
        return theMessage.getSentDate();
    }

    public Message message() {
        return theMessage;
    }

    public Object getContent() throws MessagingException, IOException {
        return theMessage.getContent();
    }

    private byte[] body=null;
    /**
     * The stream is read only on the first call and its bytes are cached, so later calls return
     * the same array. The loop ends when read returns -1 at end of stream.
     */
    public byte[] body() throws IOException, MessagingException {
        if (body==null) {
            ByteArrayOutputStream result=new ByteArrayOutputStream();
            byte[] buffer=new byte[65536];
            InputStream input=theMessage.getInputStream();
            int count;
            while ( (count=input.read(buffer))>0 ) {
                result.write(buffer, 0, count);
            }
            body=result.toByteArray();
        }
        return body;
    }

    public int leafCount() {
        return parts.size();
    }

    public Part leaf(int index) {
        return (Part) parts.elementAt(index);
    }

    /**
     * With raw true the part tree is not walked, so leafCount is 0.
     */
    private void build(Message message, boolean raw) throws MessagingException {
        theMessage = message;
        if (!raw) {
            try {
                parse(message);
            } catch( IOException e ) {
                // An IOException from reading content is rethrown as a MessagingException, so
                // callers need only one exception type.
                throw new MessagingException("Exception parsing message: " + e.toString());
            }
        }
    }

    public Received(Message message) throws MessagingException {
        build(message, false);
    }

    public Received(Message message, boolean raw) throws MessagingException {
        build(message, raw);
    }
}
