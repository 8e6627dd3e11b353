package it.quarozo.apps.generic;

import it.quarozo.apps.generic.utils.GenericUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ApplicationPropertiesReader
	{
	private static final Logger log = Logger.getLogger(ApplicationPropertiesReader.class);
	private static ApplicationPropertiesReader apr = null;
	private ArrayList<Properties> applicationProperties=null;
	
	private ApplicationPropertiesReader()
		{
		log.info("ApplicationPropertiesReader(): instance created");
		applicationProperties=new ArrayList<Properties>(2);
		}
	
	/**
	 * Fornisce l'unica istanza della classe, singleton
	 * @return unica istanza della classe
	 */
	public static synchronized ApplicationPropertiesReader getInstance()
		{
		if (apr == null )
			{
			apr = new ApplicationPropertiesReader();
			}
		return apr;
		}
	
	
	/**
	 * Carica un file di properties
	 * @param fileName il nome del file da caricare
	 * @throws Exception 
	 */
	synchronized public void loadPropertyFile(String fileName) throws Exception
		{
		File propertiesFile = null;
		Properties props = null;

		log.info("ApplicationPropertiesReader.loadPropertyFile(): loading file: "+fileName);
		propertiesFile = GenericUtils.getResourceAsFile(fileName);
		props= new Properties();
		// If the file is missing or unreadable the exception propagates and nothing is added to
		// the list.
		try (FileInputStream in = new FileInputStream(propertiesFile))
			{
			props.load(in);
			}
		// Files are appended in load order, which sets the override priority used by getProperty.
		applicationProperties.add(props)	;
		log.info("ApplicationPropertiesReader.loadPropertyFile(): file loaded");
		}

	
	/**
	 * Legge una property
	 * @param key La chiave di cui si vuole il valore.
	 * @param defaultVal il valore di default ritornato se non trovato.
	 * @return Se trovato il valore associato alla chiave anche su un file
	 * di properties precedentemente caricato. Se non trovato defaultVal.
	 */
	public String getProperty(String key, String defaultVal)
		{
		// With no files loaded the loop never runs, so the default is returned as is.
		String val = defaultVal;
		
		//partendo dall'ultimo file caricato pezco le properties
		//in modo che le eventuali chiavi duplicate scritte in un file
		//siano sovrascritte da quelle presenti nelle sucessivo file di properties caricato
		for(int j=applicationProperties.size()-1; j>=0;j--)
			{
			// The newest file is searched first, so a key found in a later file hides the same key
			// in an earlier one.
			val=applicationProperties.get(j).getProperty(key);
			if(val!=null) break;
			// Reached only when even the oldest file lacks the key, so the default replaces the
			// null left by the last lookup.
			if(j==0) val=defaultVal;
			}
		
		
		return val;
		}


	/**
	 * @return the loadedPropertiesFilesNumber
	 */
	public int getLoadedPropertiesFilesNumber() 
		{
		return applicationProperties.size();
		}


	/**
	 * Aggiunge una nuova properties
	 * @param properties the property to set
	 */
	public void setPropertyFile(Properties properties) 
		{
		// No synchronized here or in getProperty, unlike loadPropertyFile, so adding while another
		// thread reads the list is not guarded by this object's lock.
		this.applicationProperties.add(properties);
		}
	}
