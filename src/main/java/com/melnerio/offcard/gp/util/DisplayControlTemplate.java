package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.BytesTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

/**
 * Utility class for containing and creating a Display Control Template as
 * used as application parameter for Personalization of Applications
 * 
 */		
public class DisplayControlTemplate implements IBytesSerializable 
{
	/**
	 * Tag layout read and written here: 5F50 at top level; 6D holding 5F44 and a 67 that holds 53;
	 * 5F45 at top level. All use ByteLengthCodec.
	 */
	private static final ITag
		tag5F50 = new BytesTag(new Bytes("5F 50"))
					.setLengthCodec(ByteLengthCodec.getInstance()),

		tag6D = new ByteTag(0x6D,true)
					.setLengthCodec(ByteLengthCodec.getInstance()),

		tag5F44 = new BytesTag(new Bytes("5F 44"))
					.setLengthCodec(ByteLengthCodec.getInstance()),

		tag67 = new ByteTag(0x67,true)
		.setLengthCodec(ByteLengthCodec.getInstance()),
		
		tag53 = new ByteTag(0x53)
					.setLengthCodec(ByteLengthCodec.getInstance()),

		tag5F45 = new BytesTag(new Bytes("5F 45"))
		.setLengthCodec(ByteLengthCodec.getInstance());

	/**
	 * Every tag the parser must recognise, including the nested 5F44, 67 and 53. toBytes sets the
	 * output order on its own, independent of this array.
	 */
	private static final ITag[]
		Tags =
			{
				tag5F50,
				tag6D,
				tag5F45,
			    tag67,
				tag53,
				tag5F44,	
		};

	/**
	*	Interface for Container maintaining known Format Types.
	*/
	public interface ImageEncodingFormat
	{

		/**
		*	JPG codified with Byte String
		*/
		public static final Bytes
			JPG = new Bytes("01");
		/**
		*	JPG2000 codified with Byte String
		*/
			public static final Bytes
			JPG2000= new Bytes("02");
		/**
		*	GIF codified with Byte String
		*/
			public static final Bytes
			GIF= new Bytes("03");
		/**
		*	PNG8 codified with Byte String
		*/
			public static final Bytes
			PNG8= new Bytes("04");
		/**
		*	PNG24 codified with Byte String
		*/
			public static final Bytes
			PNG24= new Bytes("05");
		/**
		*	BMP codified with Byte String
		*/
			public static final Bytes
			BMP= new Bytes("06");
	}
	
	/**
	*	Interface for Container maintaining known Format Types.
	*/ 
	public interface DisplayMessageFormat
	{

		/**
		*	ASCII codified with Integer
		*/
			public static final int ASCII = 1;
		/**
		*	BCD codified with Integer
		*/
			public static final int BCD = 2;
		/**
		*	HEX codified with Integer
		*/
			public static final int HEX = 3;
		/**
		*	UTF-8 codified with Integer
		*/
			public static final int UTF8 = 4;
	}
	
	/**
	 * These must never be null, because isEmpty, toBytes and toString call getLength on each. The
	 * setters store the passed instance as is, without copying.
	 */
	private Bytes
		uniformResourceLocator, 
		applicationImage,
		imageEncodingFormat,
		displayMessage;

	private int displayMessageFormat;
	
	/**
	*	Constructor: Calls {@link #clear() } method
	*/
	public DisplayControlTemplate()
	{
		this.clear();
	}

	/**
	*	Constructor: Calls {@link #assign(Bytes) } method
	*	@param b Bytes containing Display Control Template as used as application parameter for Personalization of Applications
	*/
	public DisplayControlTemplate(Bytes b)
	{
		this.assign(b);
	}

	/**
	*	Returns URL of resource
	*	@return Returns URL of resource
	*/
	public Bytes getUniformResourceLocator() {
		return uniformResourceLocator;
	}

	/**
	*	Returns Data content of resource
	*	@return Returns Data content of resource
	*/
	public Bytes getApplicationImage() {
		return applicationImage;
	}

	/**
	*	Returns Data Format of resource
	*	@return Returns Data Format of resource
	*/
	public Bytes getImageEncodingFormat() {
		return imageEncodingFormat;
	}

	/**
	*	Returns Display Message
	*	@return Returns Display Message
	*/
	public Bytes getDisplayMessage() {
		return displayMessage;
	}

	/**
	*	Returns Display message coding
	*	@return Returns Display message coding
	*/
	public int getDisplayMessageFormat() {
		return displayMessageFormat;
	}
	

	/**
	*	Sets URL of resource
	*	@param uniformResourceLocator URL of resource
	*/
	public void setUniformResourceLocator(Bytes uniformResourceLocator) {
		this.uniformResourceLocator = uniformResourceLocator;
	}

	/**
	*	Sets Data content of resource
	*	@param applicationImage Data content of resource
	*/
	public void setApplicationImage(Bytes applicationImage) {
		this.applicationImage = applicationImage;
	}

	/**
	*	Sets Data Format of resource
	*	@param imageEncodingFormat Data Format of resource
	*/
	public void setImageEncodingFormat(Bytes imageEncodingFormat) {
		this.imageEncodingFormat = imageEncodingFormat;
	}

	/**
	*	Sets Display Message
	*	@param displayMessage Display Message
	*/
	public void setDisplayMessage(Bytes displayMessage) {
		this.displayMessage = displayMessage;
	}
	
	
	/**
	*	Sets Display message coding, one of {@link DisplayMessageFormat DisplayMessageFormat}
	*	@param displayMessageFormat Display message coding, one of {@link DisplayMessageFormat DisplayMessageFormat}
	*/
	public void setDisplayMessageFormat(int displayMessageFormat) {
		this.displayMessageFormat = displayMessageFormat;
	}
	
	/**
	*	Method to read Display Control Template information from byte container
	*	@param	bytes containing Display Template information
	*/
	public void assign(Bytes bytes)
	{
		// Starts from the cleared state, so fields missing from the input stay empty, and null or
		// empty input yields an empty template.
		this.clear();
		if (bytes == null || bytes.isEmpty())
			return;
		
		try
		{
			PrototypeGenericTlvParser parser = new PrototypeGenericTlvParser(
									Tags, new ByteTag().setLengthCodec(ByteLengthCodec.getInstance()));
			GenericTlv[] tlvs = parser.createTlvs(bytes);
			
			for (int i = 0; i < tlvs.length; ++i)
			{
				GenericTlv tlv = tlvs[i];
				ITag tag = tlv.getTag();
				
				if (tag5F50.equals(tag))
					this.uniformResourceLocator = tlv.getValue();
				else if (tag6D.equals(tag))
					assign6DTlvs(tlv.getChildren());				
				else if (tag5F45.equals(tag))
				{
					// The first value byte is the message format and the rest is the message. For
					// example, value 01 41 42 gives format 1 (ASCII) and message 41 42. An empty
					// value leaves both at their cleared defaults.
					Bytes value = tlv.getValue();
					if(!value.isEmpty()){
						this.displayMessage = value.getRight(value.getLength()-1);
						this.displayMessageFormat = value.get(0);
					}	
					
						
						
				}
				else
					throw new IllegalArgumentException("illegal display control template field");
			}
		}
		catch (IllegalArgumentException e)
		{
			// IllegalArgumentException passes through. Any other parse failure is turned into one
			// with the same message, so callers only ever see that type.
			throw e;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("illegal display control template field");
		}
	}

	/**
	 * Inside 6D only 5F44 and 67 are allowed, and inside 67 only 53. Anything else throws.
	 */
	private void assign6DTlvs(GenericTlv[] tlvs)
	{
		for (int i = 0; i < tlvs.length; ++i)
		{
			GenericTlv tlv = tlvs[i];
			ITag tag = tlv.getTag();
			if (tag5F44.equals(tag))
				this.applicationImage = tlv.getValue();
			else if (tag67.equals(tag)){
				GenericTlv[] tlvs2 = tlv.getChildren();
				for (int j = 0; j < tlvs2.length; j++)
				{
				  	GenericTlv tlv2 = tlvs2[j];
				  	ITag tag2 = tlv2.getTag();
				  	if (tag53.equals(tag2))
				  		this.imageEncodingFormat = tlv2.getValue();				 
				  	else 
				  		throw new IllegalArgumentException("illegal display control template field");
				}
			}
			else
				throw new IllegalArgumentException("illegal display control template field");
		}
	}

	/**
	*	Resets all information contained in object
	*/
	public void clear()
	{
		this.uniformResourceLocator = new Bytes();
		this.applicationImage = new Bytes();
		this.imageEncodingFormat = new Bytes();
		this.displayMessage = new Bytes();
		this.displayMessageFormat = 0;
	}
	
	/**
	 * True only when all four byte fields are empty and the format is 0, the state clear leaves.
	 */
	public boolean isEmpty()
	{
		return this.uniformResourceLocator.getLength() == 0 &&
			this.applicationImage.getLength() == 0 &&
			this.imageEncodingFormat.getLength() == 0 &&
			this.displayMessage.getLength() == 0 && 
			this.displayMessageFormat == 0;
	}

	/**
	*	Returns byte container containing data of object
	*	@return byte container containing data of object
	*/
	public Bytes toBytes()
	{
		// Output order is 5F50, then 6D, then 5F45, each only when it has content.
		Bytes result = new Bytes();
		if (this.getUniformResourceLocator().getLength() != 0)
		{
			GenericTlv tlv = new GenericTlv(tag5F50, this.getUniformResourceLocator());
			result.append(tlv.toBytes());
		}
		GenericTlv tlv = null;
		// 6D is built only when an image or an encoding format is set. The 5F44 image child comes
		// first, then 67 wrapping 53.
		if (this.getApplicationImage().getLength() != 0)
		{
			GenericTlv tlv2 = new GenericTlv(tag5F44, this.getApplicationImage());
			if (tlv == null){
				tlv = new GenericTlv(tag6D, tlv2);
			}	  
		}
		if (this.getImageEncodingFormat().getLength() != 0)
		{
			GenericTlv tlv2 = new GenericTlv(tag53, this.getImageEncodingFormat());
			GenericTlv tlv3 = new GenericTlv(tag67);
			tlv3.appendChild(tlv2);
			if (tlv == null){
				tlv = new GenericTlv(tag6D, tlv3);
			}	  
			else{
				tlv.appendChild(tlv3);
			}
		}
		if (tlv!=null)
		result.append(tlv.toBytes()) ;
		// A display message format without a message is not written, so assigning the result loses
		// the format. The format byte goes first, mirroring assign, which takes byte 0 as the
		// format.
		if (this.getDisplayMessage().getLength() != 0)
		{
			Bytes tempBytes = new Bytes();
			
			tempBytes.append(this.getDisplayMessageFormat());
			tempBytes.append(this.getDisplayMessage());
			GenericTlv tlv2 = new GenericTlv(tag5F45, tempBytes);
			
			
			result.append(tlv2.toBytes());
		}
		return result;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		
		if (this.uniformResourceLocator.getLength() != 0)
			sb.append("Uniform Resource Locator (5F50): ").
			append(this.uniformResourceLocator.toString()).append("\r\n");

		if (this.applicationImage.getLength() != 0)
			sb.append("Application Image (5F44): ").
			append(this.applicationImage.toString()).append("\r\n");

		if (this.imageEncodingFormat.getLength() != 0)
			sb.append("ImageEncoding Format (53): ").
			append(this.imageEncodingFormat.toString()).append("\r\n");

		if (this.displayMessageFormat != 0)
			sb.append("Display Message Format (5F45): ").
			append(new Integer(this.displayMessageFormat).toString()).append("\r\n");
		
		if (this.displayMessage.getLength() != 0)
			sb.append("Display Message (5F45): ").
			append(this.displayMessage.toString()).append("\r\n");

		
		return sb.toString();
	}
}
