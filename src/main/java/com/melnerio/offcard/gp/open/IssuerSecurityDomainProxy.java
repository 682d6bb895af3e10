/*
 * Exposes card operations and a report for the issuer security domain on top of the shared
 * security domain proxy behavior. Each card operation follows the same sequence: check the proxy
 * is alive, take the shared _open lock, make sure the domain is secured or selected, run a task
 * through the task engine, and release the lock in a finally block. The report path collects FCI,
 * tagged data, free space per memory resource, recognition data and counters into an XML element.
 * Any optional value that cannot be read is left out instead of failing the whole report.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.GpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.tasks.ChangePinTask;
import com.melnerio.offcard.gp.tasks.GetFreeSpaceTask;
import com.melnerio.offcard.gp.tasks.UnblockPinTask;
import com.melnerio.offcard.gp.util.GpCardRecognitionData;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class IssuerSecurityDomainProxy
	extends SecurityDomainProxy
{
	/**
	 * Narrows the stored implementation to the issuer interface and sets the applet type, which
	 * the casts in getIssuerSecurityDomainImplementation and getCardRecognitionData rely on.
	 */
	protected IssuerSecurityDomainProxy(GpEnvironment environment, IGpIssuerSecurityDomain implementation)
	{
		super(environment, implementation);
		_implementation = implementation;
		_appletType = ICardComponent.Type.IssuerSecurityDomain;
	}

	/**
	 * The secure channel is established before the task runs, and the finally block releases the
	 * lock even when ensureSecured or the task throws.
	 */
	public void changePin(String pin, int pinVersionNumber) throws TerminalException
	{
		assertAlive();

		_open.lock();

		try
		{
			ensureSecured();

			ChangePinTask task = new ChangePinTask(pin, pinVersionNumber);

			_open.getTaskEngine().execute(task);
		}
		finally
		{
			_open.unlock();
		}
	}

	/**
	 * Uses -1 as a sentinel: any failure leaves it in place and the entry is skipped, while a real
	 * value such as 2048 becomes "2048 Bytes". A value of 0 is still reported.
	 */
	protected void generateFreeSpaceReport(Element parent, IGpIssuerSecurityDomain.MemoryResource memoryResource)
	{
		int freeSpace = -1;

		try
		{
			freeSpace = getFreeSpace(memoryResource);
		}
		catch (Exception ex)
		{
			// ignored
		}

		if (freeSpace >= 0)
		{
			generatePropertyReport(parent, memoryResource.getLabel(), String.valueOf(freeSpace) + " Bytes");
		}
	}

	protected void generateIsdReport(Element parent)
	{
		Bytes fci = getFci();

		if (fci != null)
		{
			generatePropertyReport(parent, "FCI", fci.toString());
		}

		Bytes keyDiversificationData;

		// If reading the tagged data fails, falls back to the key diversification data held in the
		// secure channel info.
		try
		{
			keyDiversificationData = getData(KddTag);
		}
		catch (Exception ex)
		{
			keyDiversificationData = getSecureChannelInfo().getKeyDivData();
		}

		if (keyDiversificationData != null)
		{
			generatePropertyReport(parent, "KeyDiversificationData", keyDiversificationData.toString());
		}

		// Entries appear in the report in call order, and each free space entry is attempted
		// independently, so one unsupported resource does not hide the others.
		generateDataReport(parent, IinTag, "IIN");
		generateDataReport(parent, CinTag, "CIN");
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.Eeprom);
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.TransientCod);
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.TransientCor);
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.BiggestConsecutiveEepromBlock);
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.Oht);
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.Huaa);
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.MaximumHufs);
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.Hufs);
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.CommitBuffer);

		// Stays null when reading or parsing fails, which skips the whole recognition block below.
		GpCardRecognitionData gpCardRecognitionData = null;

		try
		{
			gpCardRecognitionData = getCardRecognitionData();
		}
		catch (Exception ex)
		{
			// ignored
		}

		if (gpCardRecognitionData != null)
		{
			generatePropertyReport(parent, "Card recognition data", gpCardRecognitionData.isGpAuthority() ? "GlobalPlatform 1" : gpCardRecognitionData
							.getTagAllocationAuthorityOid()
							.toString());

			StringBuffer cardManagementTypeVersion = new StringBuffer();

			// Version parts are appended only while each is non-negative and the one before it was
			// present. For example, major 2, minor 1 and sub-version -1 give "GlobalPlatform 2 /
			// 2.1".
			if (gpCardRecognitionData.isGpCardManagementType())
			{
				cardManagementTypeVersion.append("GlobalPlatform 2 / ");

				if (gpCardRecognitionData.getMajorVersion() >= 0)
				{
					cardManagementTypeVersion.append(gpCardRecognitionData.getMajorVersion());

					if (gpCardRecognitionData.getMinorVersion() >= 0)
					{
						cardManagementTypeVersion.append('.').append(gpCardRecognitionData.getMinorVersion());

						if (gpCardRecognitionData.getMinorSubVersion() >= 0)
						{
							cardManagementTypeVersion.append('.').append(gpCardRecognitionData.getMinorSubVersion());
						}
					}
				}
			}
			else
			{
				cardManagementTypeVersion.append(gpCardRecognitionData.getCardManagementTypeVersionOid().toString());
			}

			generatePropertyReport(parent, "Card management type/version", cardManagementTypeVersion.toString());

			generatePropertyReport(parent, "Card identification scheme",
							gpCardRecognitionData.isGpCardIdentificationScheme() ? "GlobalPlatform 3" : gpCardRecognitionData
											.getCardIdentificationSchemeOid()
											.toString());

			StringBuffer secureChannelProtocol = new StringBuffer();

			if (gpCardRecognitionData.isGpSecureChannelProtocol())
			{
				secureChannelProtocol.append("GlobalPlatform 4");

				// The implementation option is appended only after an identifier was appended, so
				// an option without an identifier is never shown.
				if (gpCardRecognitionData.getSecureChannelProtocolIdentifier() >= 0)
				{
					secureChannelProtocol.append(" SCP").append(Util.byteToHexString(gpCardRecognitionData.getSecureChannelProtocolIdentifier()));

					if (gpCardRecognitionData.getSecureChannelProtocolImplementationOption() >= 0)
					{
						secureChannelProtocol.append(" i=").append(Util.byteToHexString(gpCardRecognitionData.getSecureChannelProtocolImplementationOption()));
					}
				}

			}
			else
			{
				secureChannelProtocol.append(gpCardRecognitionData.getSecureChannelProtocolOid().toString());
			}

			generatePropertyReport(parent, "Secure channel protocol", secureChannelProtocol.toString());

			if (gpCardRecognitionData.getCardConfigurationDetailsOid() != null)
			{
				generatePropertyReport(parent, "Card configuration details", gpCardRecognitionData.getCardConfigurationDetailsOid().toString());
			}

			if (gpCardRecognitionData.getCardChipDetailsOid() != null)
			{
				generatePropertyReport(parent, "Card/chip details", gpCardRecognitionData.getCardChipDetailsOid().toString());
			}
		}

		generateDataIntReport(parent, ScscTag, "Secure channel sequence counter");
		generateDataIntReport(parent, CcTag, "Confirmation counter");
	}

	/**
	 * Details are written before keys, both under the same component element, and that element is
	 * returned to the caller.
	 */
	@Override
	public Element generateReport(Element parent) throws XmlSaveException
	{
		Element isdElement = generateComponentReport(parent, "Issuer Security Domain");

		generateIsdReport(isdElement);
		generateKeyReport(isdElement);

		return isdElement;
	}

	/**
	 * Served from the card component cache without taking the _open lock, and the same holds for
	 * packages and security domains.
	 */
	public CardAppletProxy[] getCardApplets()
	{
		assertAlive();
		return _open.getCardComponentCache().getCardApplets();
	}

	@Override
	protected CardComponentSubset getCardComponentSubset()
	{
		return CardComponentSubset.IssuerSecurityDomain;
	}

	public CardPackageProxy[] getCardPackages()
	{
		assertAlive();
		return _open.getCardComponentCache().getCardPackages();
	}

	/**
	 * Empty data raises CardException. Parse failures of the recognition data are wrapped in
	 * CardException with their cause.
	 */
	public GpCardRecognitionData getCardRecognitionData() throws TerminalException
	{
		Bytes cardRecognitionData = getData(new Tag("66"));

		if (cardRecognitionData.isEmpty())
		{
			throw new CardException("card recognition data is empty");
		}

		try
		{
			// As a side effect, tries to read the same bytes as security domain management data
			// and hand them to the APDU builder. A failure here is ignored so that recognition
			// data can still be returned.
			try
			{
				GpSecurityDomainManagementData securityDomainManagementData = new GpSecurityDomainManagementData(cardRecognitionData);
				((GpIssuerSecurityDomain) _implementation).getApduBuilder().setSecurityDomainManagementData(securityDomainManagementData);
			}
			catch (Exception ex)
			{
				// ignored
			}

			return new GpCardRecognitionData(cardRecognitionData);
		}
		catch (Exception ex)
		{
			throw new CardException("card recognition data is invalid", ex);
		}
	}

	public int getFreeSpace(IGpIssuerSecurityDomain.MemoryResource memoryResource) throws TerminalException
	{
		assertAlive();

		_open.lock();

		try
		{
			// The selection path depends on a property of the card's GP version, defaulting to
			// false. When the property is true the domain is selected directly; otherwise an OTA
			// selection is made.
			if (getGpVersion().getProperties().getBooleanProperty("Cmd.GetFreeSpace", false))
			{
				ensureSelected();
			}
			else
			{
				ensureOtaSelected();
			}

			GetFreeSpaceTask task = new GetFreeSpaceTask(memoryResource);

			_open.getTaskEngine().execute(task);

			// The value is read from the task after execute returns, while the lock is still held.
			return task.getFreeSpace();
		}
		finally
		{
			_open.unlock();
		}
	}

	/**
	 * Package-private typed access to the implementation, valid because the constructor only
	 * accepts an issuer implementation.
	 */
	IGpIssuerSecurityDomain getIssuerSecurityDomainImplementation()
	{
		return (IGpIssuerSecurityDomain) _implementation;
	}

	public SecurityDomainProxy[] getSecurityDomains()
	{
		assertAlive();
		return _open.getCardComponentCache().getSecurityDomains();
	}

	/**
	 * Mirrors changePin: secure first, run the task under the lock, and unlock in finally.
	 */
	public void unblockPin() throws TerminalException
	{
		assertAlive();

		_open.lock();

		try
		{
			ensureSecured();

			UnblockPinTask task = new UnblockPinTask();

			_open.getTaskEngine().execute(task);
		}
		finally
		{
			_open.unlock();
		}
	}

	/**
	 * Tags used with getData and the data report helpers when building the report.
	 */
	public static final Tag KddTag = new Tag("CF");
	public static final Tag IinTag = new Tag("42");
	public static final Tag CinTag = new Tag("45");
	public static final Tag ScscTag = new Tag("C1");
	public static final Tag CcTag = new Tag("C2");
}
