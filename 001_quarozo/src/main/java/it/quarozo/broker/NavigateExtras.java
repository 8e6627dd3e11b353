package it.quarozo.broker;

/**
 * Objects of this class are used as parameters for navigation requests.
 *
 * The object collects the following information
 * <ul>
 * <li>tabelle</li>       list of doctypes to retrive
 * <li>docPadre</li>      parent document identifier
 * <li>buffer</li>        full xml buffer
 *
 * </ul>
 */
public class NavigateExtras {

    private static final int NavigateExtras_BASEERROR	= 1200;
    private static final int NavigateExtras_$$$        =1201;

    /**
     * Defaults describe a request with no table list, parent 0 and no buffer.
     */
    String      tabelle=null;   //db @! table list
    int         docPadre=0;     //db @* h
    byte[]      buffer=null;    //db @0
    /**
     * Every buffer created by the boolean constructor has this fixed length.
     */
    static final int bufferSize=58;

    /**
     *
     * Class constructor; it creates a NavigateExtras object
     *
     */
    public NavigateExtras()
    {
    }

    /**
     *
     * Class constructor; it creates a NavigateExtras object
     *
     * @param buf if set to true, an empty buf is allocated;
     * no control is performed on the size of the buf;
     * it is the user's duty to verify that the buffer was allocated and it
     * meets his expecations.
     *
     */
    public NavigateExtras(boolean buf)
    {
        // When buf is false, buffer stays null.
        if (buf){
          buffer=new byte[bufferSize];
          // A zero first byte makes the buffer read as empty text; the rest is already zero from
          // allocation.
          buffer[0]=0;
        }
    }

}
