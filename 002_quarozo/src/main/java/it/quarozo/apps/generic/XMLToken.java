package it.quarozo.apps.generic;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Token xml di un modello (tag xw:xml_value, xw:xml_startblock, xw:xml_endblock).
*/
public class XMLToken
{
    // Prefisso dei tag dei token
    public static String prefix = "xw";

    // Tag dei tokens
    public static String singleValueTag = prefix+":xml_value";
    /**
     * The tags are built from prefix once, when the class loads, so reassigning prefix later does
     * not change them.
     */
    public static String startBlockTag = prefix+":xml_startblock";
    public static String endBlockTag = prefix+":xml_endblock";

    // Nome degli attributi
    public static String keyAttributeName = "name";
    public static String operatorAttributeName = "mode";
    public static String testValueAttributeName = "test";
    public static String sizeValueAttributeName = "size";

    // Operatori di occorrenza
    public static String oneOrMoreOperator = "+";
    public static String zeroOrMoreOperator = "*";
    public static String ifPresentOperator = "?";
    public static String ifNotPresentOperator = "!";

    // Chiusura di un token
    public static String closing = "/>";
   
    // Codici di ritorno per la funzione getNodeType()
    public static short SINGLE_VALUE = 100;
    /**
     * These three codes are the only values getNodeType returns for recognised tags. An
     * unrecognised tag leaves tokenType at 0.
     */
    public static short START_BLOCK = 110;
    public static short END_BLOCK = 101;

    /** 
     * This is the Element object 
     * corresponding to the current token
    */
    private Element xelement;
    
    /** The current token name */
    private String tokenName;
 
    /**
     * The type of the current token. This is one of:
     * SINGLE_VALUE, START_BLOCK, END_BLOCK
     */
    private short tokenType;

    private String testValue;

    public XMLToken()
    {
    }



    /**
     * This constructor creates a new instance of token
     * by parsing the given xml text.
     */
    public XMLToken(String body)
    throws DocumentException
    {
        // The tag must start with '<' and have an 'x' after it. Otherwise charAt runs past the end
        // and throws StringIndexOutOfBoundsException.
        int clean = body.indexOf("<");
        int c = clean+1;
        while (body.charAt(c) != 'x') c++;
        
        body = body.charAt(clean)+body.substring(c);    // Si tolgono eventuali caratteri spuri nel tag tipo <x/q/wl/xw:...
        
        // Attribute values must use double quotes, and a '/' must follow the last quote, because
        // the loop scans forward to it.
        clean = body.lastIndexOf('\"');  // Si controlla dopo l'ultimo attributo (dovrebbe esserci una chiusura del tipo |/>|)
        c = clean+1;
        while (body.charAt(c) != '/') c++;
        
        body = body.substring(0, clean+1)+body.substring(c);    // Si tolgono eventuali caratteri spuri prima della chiusura
        
        // Si aggiunge la definizione del namespace del prefisso xw
        int primoSpazio = body.indexOf(" ");
        // The xw namespace is declared only when a space follows the tag name. Without it the
        // "xw:" prefix would not be bound when parsing.
        if (primoSpazio > -1) body = body.substring(0, primoSpazio+1)+"xmlns:xw=\""+"http://www.xwvendor.example/ns/xw-200303121136"+"\" "+body.substring(primoSpazio+1);
        
        Document xdocument = DocumentHelper.parseText(body);
        this.xelement = xdocument.getRootElement();

        // The match is on the qualified name, so tokens must use the literal "xw" prefix.
        this.tokenName = xelement.getQualifiedName();
        if (this.tokenName.equals(XMLToken.singleValueTag)){
             this.tokenType = XMLToken.SINGLE_VALUE;
        } else if (this.tokenName.equals(XMLToken.startBlockTag)){
             this.tokenType = XMLToken.START_BLOCK;
        } else if (this.tokenName.equals(XMLToken.endBlockTag)){
             this.tokenType = XMLToken.END_BLOCK;
        }
        
        xdocument = null;
    }

    /**
     * Returns the token's type.
     */
    public short getNodeType() { return this.tokenType; }

    /**
     * Returns the token's name
     */
    public String getNodeName() { return this.tokenName; }

    /**
     * Returns the value corresponding to the 'coin' of correspondence,
     * if it's present in the current token, or null otherwise
     */
    public String getCoin() { return this.xelement.attributeValue(XMLToken.keyAttributeName); }

    /**
     * Returns the operator in the case of a start block token,
     * otherwise returns null
     */
    public String getOperator()
    {
        // Only start-block tokens report an operator. Other token types return null even if they
        // have a mode attribute.
        if (this.tokenType == XMLToken.START_BLOCK)
            return this.xelement.attributeValue(XMLToken.operatorAttributeName);
        else
            return null;
    }

    /**
     * Returns the test value if present, otherwise
     * returns null.
     */
    public String getTestValue()
    {
        // A missing attribute gives null, while an attribute that is present but empty gives "".
        if (this.xelement.attribute(XMLToken.testValueAttributeName) != null)
            return this.xelement.attributeValue(XMLToken.testValueAttributeName);
        else
            return null;
    }

    /**
     * Returns the size value if present, otherwise
     * returns null.
     */
    public String getSizeValue()
    {
        if (this.xelement.attribute(XMLToken.sizeValueAttributeName) != null)
            return this.xelement.attributeValue(XMLToken.sizeValueAttributeName);
        else
            return null;
    }
}
