package it.quarozo.apps.generic;

import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Oggetto per la gestione delle immagini in formato ziw.
 */
public class Ziw {
  /**
   * Path del comando di decompressione per le immagini ziw 
   */  
  private static final String unziwBasePath = "";
  /**
   * Path completo dell'eseguibile di decompressione per le immagini ziw 
   */  
  private static String unziwPath = null;
  /**
   * Oggetto logger 
   */
  private static Log log = LogFactory.getLogger(Ziw.class);
  
  /**
   * Decomprime un'immagine in formato ziw tramite l'eseguibile esterno.
   * 
   * @param fileName Path completo dell'immagine da decomprimere, ad
   *                 esempio /tmp/test.ziw
   * @return Path completo dell'immagine decompressa, oppure null in
   *         caso di errore
   */
  public static String unziwShell(String fileName){
    String realFileName = "";
    try{
      if (unziwPath == null) unziwPath = getUnziwPath();
      Runtime jr= Runtime.getRuntime();
        String[] cmd=new String[2];
        cmd[0] = unziwPath;
        cmd[1] = fileName;
        log.debug("Ziw.unziwShell(): executing command: " + cmd[0] + " " + cmd[1]);
        Process p= jr.exec(cmd);
        InputStream stderr = p.getInputStream();
        InputStreamReader isr = new InputStreamReader(stderr);
        BufferedReader br = new BufferedReader(isr);
        String line=null;
        while ((line = br.readLine()) != null) realFileName += line;
        p.waitFor();
        if (realFileName.startsWith("Done with")) {
          realFileName = realFileName.substring(realFileName.indexOf("Done with ") + 10);
          log.debug(fileName + " -> " + realFileName);
        }else throw new Exception();
        isr.close();
        br.close();
    }catch(Exception e){
        log.error("Ziw.unziwShell(): got exception:", e);
        return null;
    }
    return realFileName;
  }
  
  /**
   * Rimuove un file
   * 
   * @param fileName Stringa con il path completo a partire dalla root
   *                 con il nome completo del file da rimuovere, ad
   *                 esempio /tmp/test.tif
   * @return 0 se il file e' stato cancellato correttamente, -1 altrimenti
   */
  public static int removeFile(String fileName){
    try{
      File f = new File(fileName);
      if (f.delete()){
        log.debug("Ziw.removeFile(): file \"" + fileName + "\" removed successfully");
        return 0;
      }else{
        log.error("Ziw.removeFile(): file \"" + fileName + " cannot be removed!");
        return -1;
      }
    }catch(Exception e){
      log.error("Ziw.removeFile(): got exception removing file: " + fileName, e);
      return -1;
    }
  }
  
  /**
   * Restituisce il path completo del comando di decompressione per 
   * le immagini nel formato ziw
   */
  private static String getUnziwPath(){
    String osName = GenericUtils.getOSName();
    String resourceName = "";
    if (osName.equals("windows")) resourceName += "";
    log.debug("Ziw.getUnziwPath(): looking for file: " + resourceName);
    try{
      File unziwFile = GenericUtils.getResourceAsFile(resourceName);
      return unziwFile.getAbsolutePath();
    }catch(Exception ex){
      log.error("Ziw.getUnziwPath(): got exception looking for file: " + resourceName, ex);
      return unziwBasePath + (osName.equals("windows") ? "" : "");
    }
  }
}
