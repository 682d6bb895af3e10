package com.melnerio.offcard.util;

/**
 * Basic model objects of the <b>util</b> library.
 */
public class UtilModelRegistrator implements ModelRegistry.IModelRegistrator
{
	/**
	 * Registers basic model objects of the "util" library.
	 */
	@Override
	public void register(final ModelRegistry registry)
	{
		// Each model class is registered under its own XML element name constant. A new model type
		// needs a line here.
		registry.register(Aid.Xml.ElementName, Aid.class);
		registry.register(Bytes.Xml.ElementName, Bytes.class);
		registry.register(CommandApdu.Xml.ElementName, CommandApdu.class);
		registry.register(ConstructedTlv.Xml.ElementName, ConstructedTlv.class);
		registry.register(PrimitiveTlv.Xml.ElementName, PrimitiveTlv.class);
	}
}
