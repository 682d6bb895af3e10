/*
 * Holds the AID of an applet class and the package proxy it belongs to; both are fixed by the
 * package-private constructor.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.util.Aid;

/**
 * An applet class of a loaded package, as listed by GET STATUS.
 */
public class CardAppletClassProxy
{
	private CardPackageProxy _cardPackage;
	private Aid _aid;

	CardAppletClassProxy(CardPackageProxy cardPackage, Aid aid)
	{
		_cardPackage = cardPackage;
		_aid = aid;
	}

	public Aid getAid()
	{
		return _aid;
	}

	public CardPackageProxy getCardPackage()
	{
		return _cardPackage;
	}
}
