package it.quarozo.apps.generic;

import java.util.ArrayList;

/**
 * An image that the external agent must collect (merge) with others: where its xw:file is in
 * the document, the name of the collection, whether the images are deleted afterwards and the
 * conversions wanted ("pdf"). Docedit writes them as the xw:file attributes agent.collect,
 * agent.delete and agent.&lt;conversion&gt;.
 */
public class File2collect {
	private String positionInXmldoc;
	private String collectId;
	/**
	 * The images are kept after the collection unless this is set.
	 */
	private boolean delete = false;
	/**
	 * Conversion names (Strings), e.g. "pdf". getConversioni returns this list itself, so changes
	 * made by callers change it.
	 */
	private ArrayList conversioni = new ArrayList();

	public File2collect() {
	}

	/** Dotted path of the xw:file, ending with "." so that "@agent...." can follow. */
	public String getPositionInXmldoc() {
		return positionInXmldoc;
	}

	public void setPositionInXmldoc(String positionInXmldoc) {
		this.positionInXmldoc = positionInXmldoc;
	}

	public String getCollectId() {
		return collectId;
	}

	public void setCollectId(String collectId) {
		this.collectId = collectId;
	}

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	public void addConversioni(String conversione) {
		conversioni.add(conversione);
	}

	public ArrayList getConversioni() {
		return conversioni;
	}
}
