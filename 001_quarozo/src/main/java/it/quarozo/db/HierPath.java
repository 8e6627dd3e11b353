/*
 * Reads a hierarchy path from a buffer of pathLen 4-byte document numbers followed by pathLen
 * zero-terminated titles. The constructor records where each title starts, and the accessors read
 * titles through these offsets. Levels are 1-based; the getHier variants join all titles with a
 * separator, raw or through Text.tojs or Text.tohtml.
 */
package it.quarozo.db;

import it.quarozo.util.RawData;
import it.quarozo.util.Text;

public class HierPath {
	int[] docNumbers;
	int[] titleOffsets;
	RawData data;
	public HierPath(int docNumber, int pathLen, RawData data){
		this.data = data;
		docNumbers = new int[pathLen];
		// The extra slot holds the position after the last zero byte, so a title's length is next
		// start minus start minus 1; after two numbers, titles "ab" and "c" give offsets 8, 11,
		// 13, and title 1 has length 2.
		titleOffsets = new int[pathLen + 1];
		int offset = 0;
		for(int index = 0; index < pathLen; index++){
			docNumbers[index] = data.readInt(offset);
			offset += 4;
		}
		for(int index = 0; index < pathLen; index++){
			titleOffsets[index] = offset;
			offset = data.indexOf(0, offset) + 1;
		}
		titleOffsets[pathLen] = offset;
	}
	
	public String getTitle(int lev){
		return data.readString(titleOffsets[lev-1], titleOffsets[lev]-titleOffsets[lev-1]-1);
	}
	public String getHier(String separator){
		StringBuffer result = new StringBuffer();
		for(int index = 0; index < docNumbers.length; index++){
			if ( index != 0 ) result.append(separator);
			result.append(data.readString(titleOffsets[index], titleOffsets[index+1]-titleOffsets[index]-1));
		}
		return result.toString();
	}
	
	public String getJsHier(String separator){
		StringBuffer result = new StringBuffer();
		for(int index = 0; index < docNumbers.length; index++){
			if ( index != 0 ) result.append(separator);
			result.append(Text.tojs(data.readString(titleOffsets[index], titleOffsets[index+1]-titleOffsets[index]-1)));
		}
		return result.toString();
	}

	public String getHtmlHier(String separator){
		StringBuffer result = new StringBuffer();
		for(int index = 0; index < docNumbers.length; index++){
			if ( index != 0 ) result.append(separator);
			result.append(Text.tohtml(data.readString(titleOffsets[index], titleOffsets[index+1]-titleOffsets[index]-1)));
		}
		return result.toString();
	}
	
	public int docNumber(int lev){
		return docNumbers[lev-1];
	}
	
	public int depth(){
		return docNumbers.length;
	}
	
	/**
	 * The last number belongs to the deepest level.
	 */
	public int docNumber(){
		return docNumbers[docNumbers.length-1];
	}
}
