/*
 * Checked exception that carries its message, the XMLDocumento given at construction and an
 * optional URI, which stays null until setURI is called.
 */
package it.quarozo.apps.generic;

public class MultiSocietyException extends java.lang.Exception
{
  private XMLDocumento multiSociety=null;
  private String uri=null;
  
  public MultiSocietyException(String message,XMLDocumento multiSociety)
  {
    super(message);
    this.multiSociety=multiSociety;
  }
  
  public XMLDocumento getMultiSociety()
  {
    return multiSociety;
  }
  
  public void setURI(String uri)
  {
    this.uri=uri;
  }
  
  public String getURI()
  {
    return this.uri;
  }

}
