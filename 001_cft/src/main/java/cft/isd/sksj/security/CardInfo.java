/*
 * Holds a copy of one smart card's reader name, serial numbers, label, type index, SafeTouch state
 * and GOST algorithm limits, taken from an SKSCardInfo and served through ICardInfo. The values
 * can also be filled through the no-argument constructor and setters.
 */
package cft.isd.sksj.security;

import cft.isd.security.sks.card.SKSCardInfo;

import com.taltavia.isd.sksj.api.ICardInfo;

public class CardInfo implements ICardInfo{
	private String serialNumber;
	private String auxSerialNumber;
	private String reader;
	private String label;
	private int cardTypeIndex;
	/**
	 * An int, not a boolean, passed through unchanged from isSafeTouchPresent. This class gives
	 * its values no meaning.
	 */
	private int safeTouchIsOn;
	private String safeTouchInfo;
	private int gostMaxKeyAlg;
	private int gostMaxHashAlg;
	
	/**
	 * The setter names follow the field names rather than the getter names (setReader vs
	 * getReaderName, setLabel vs getCardLabel, setSafeTouchIsOn vs isSafeTouchPresent). Keep both
	 * sides in mind when renaming.
	 */
	public CardInfo(){}
	
	/**
	 * Reads each SKSCardInfo getter exactly once, at construction. Later changes on the card
	 * object do not reach this copy, and a null card fails on the first call.
	 */
	public CardInfo (SKSCardInfo card){
		this.label = card.getCardLabel();
		this.reader = card.getReaderName();
		this.serialNumber = card.getSerialNumber();
		this.auxSerialNumber = card.getAUXSerialNumber();
		this.cardTypeIndex = card.getCardTypeIndex();
		this.safeTouchInfo = card.getSafeTouchInfo();
		this.safeTouchIsOn = card.isSafeTouchPresent();
		this.gostMaxKeyAlg = card.getGostMaxKeyAlg();
		this.gostMaxHashAlg = card.getGostMaxHashAlg();
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	public String getAUXSerialNumber() {
		return auxSerialNumber;
	}
	public int getCardTypeIndex() {
		return cardTypeIndex;
	}	
	public String getReaderName() {
		return reader;
	}	
	public String getCardLabel() {
		return label;
	}
	public int isSafeTouchPresent() {
		return safeTouchIsOn;
	}	
	public String getSafeTouchInfo() {
		return safeTouchInfo;
	}
	public int getGostMaxKeyAlg() {
		return gostMaxKeyAlg;
	}
	public int getGostMaxHashAlg() {
		return gostMaxHashAlg;
	}
	@SuppressWarnings("unused")
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	@SuppressWarnings("unused")
	public void setAuxSerialNumber(String auxSerialNumber) {
		this.auxSerialNumber = auxSerialNumber;
	}
	@SuppressWarnings("unused")
	public void setReader(String reader) {
		this.reader = reader;
	}
	@SuppressWarnings("unused")
	public void setLabel(String label) {
		this.label = label;
	}
	@SuppressWarnings("unused")
	public void setCardTypeIndex(int cardTypeIndex) {
		this.cardTypeIndex = cardTypeIndex;
	}
	@SuppressWarnings("unused")
	public void setSafeTouchIsOn(int safeTouchIsOn) {
		this.safeTouchIsOn = safeTouchIsOn;
	}
	@SuppressWarnings("unused")
	public void setSafeTouchInfo(String safeTouchInfo) {
		this.safeTouchInfo = safeTouchInfo;
	}	
	@SuppressWarnings("unused")
	public void setGostMaxKeyAlg(int gostMaxKeyAlg) {
		this.gostMaxKeyAlg = gostMaxKeyAlg;
	}	
	@SuppressWarnings("unused")
	public void setGostMaxHashAlg(int gostMaxHashAlg) {
		this.gostMaxHashAlg = gostMaxHashAlg;
	}	
	/**
	 * Prints every field in brackets, one field per line, in a fixed order that differs from the
	 * field declaration order.
	 */
	public String toString(){
		return "CardInfo: [\n" +
				"card reader = ["+this.reader+"], \n"+
				"card type index = ["+this.cardTypeIndex+"], \n"+
				"serial number = ["+this.serialNumber+"], \n"+
				"AUX serial = ["+this.auxSerialNumber+"], \n"+
				"label = ["+this.label+"], \n"+
				"isSafeTouchPresent = ["+this.safeTouchIsOn+"], \n"+
				"safeTouchInfo = ["+this.safeTouchInfo+"] \n"+
				"gostMaxKeyAlg = ["+this.gostMaxKeyAlg+"] \n"+
				"gostMaxHashAlg = ["+this.gostMaxHashAlg+"] \n"+
				"]";
	}
}
