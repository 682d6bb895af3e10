/*
 * Fills a ModelRegistry with the links between XML element names and the Java model classes that
 * stand for them. It covers card content and install parameters, key sets, task and macro
 * elements, and crypto key types. The single register method makes 140 registration calls in a
 * fixed order. It keeps no state of its own; everything it sets up lives in the registry passed
 * in. Most non-task models are registered under their own element name and again under the same
 * local name in two literal namespaces, giving each of them three qualified names. Tasks get only
 * their own element name, and the crypto key classes get only the two literal namespaces.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.crypto.AesKey;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.crypto.DesKey;
import com.melnerio.offcard.crypto.RsaCrtKey;
import com.melnerio.offcard.crypto.RsaKeyPair;
import com.melnerio.offcard.crypto.RsaPrivateKey;
import com.melnerio.offcard.crypto.RsaPublicKey;
import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.keysets.EtsiDesDapKeySet;
import com.melnerio.offcard.gp.keysets.GpAesConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.GpAesDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.GpConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.GpDapVerificationBlock;
import com.melnerio.offcard.gp.keysets.GpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpDesDapVerificationKeySet;
import com.melnerio.offcard.gp.keysets.GpGenericKeySet;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.GpPskTlsKeySet;
import com.melnerio.offcard.gp.keysets.GpReceiptKeySet;
import com.melnerio.offcard.gp.keysets.GpRsaDapVerificationKeySet;
import com.melnerio.offcard.gp.keysets.GpRsaPrivateCrtKeySet;
import com.melnerio.offcard.gp.keysets.GpSecureChannel03KeySet;
import com.melnerio.offcard.gp.keysets.GpSecureChannelBaseKeySet;
import com.melnerio.offcard.gp.keysets.GpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.keysets.VisaSecureChannelKeySet;
import com.melnerio.offcard.gp.tasks.AuthenticateTask;
import com.melnerio.offcard.gp.tasks.ChangePinTask;
import com.melnerio.offcard.gp.tasks.CloseEncapsulatedSCP03Task;
import com.melnerio.offcard.gp.tasks.CloseOtaSessionTask;
import com.melnerio.offcard.gp.tasks.ConnectCardTask;
import com.melnerio.offcard.gp.tasks.DeleteCardComponentTask;
import com.melnerio.offcard.gp.tasks.DeleteKeyTask;
import com.melnerio.offcard.gp.tasks.DeleteTask;
import com.melnerio.offcard.gp.tasks.DisconnectCardTask;
import com.melnerio.offcard.gp.tasks.EncapsulatedSCP03Task;
import com.melnerio.offcard.gp.tasks.GetDataTask;
import com.melnerio.offcard.gp.tasks.GetFreeSpaceTask;
import com.melnerio.offcard.gp.tasks.GetKeyInformationTask;
import com.melnerio.offcard.gp.tasks.GetStatusTask;
import com.melnerio.offcard.gp.tasks.InstallForAliasTask;
import com.melnerio.offcard.gp.tasks.InstallForExtraditionTask;
import com.melnerio.offcard.gp.tasks.InstallForInstallTask;
import com.melnerio.offcard.gp.tasks.InstallForPersonalizationTask;
import com.melnerio.offcard.gp.tasks.LoadPackageTask;
import com.melnerio.offcard.gp.tasks.Macro;
import com.melnerio.offcard.gp.tasks.MacroCollection;
import com.melnerio.offcard.gp.tasks.MakeSelectableTask;
import com.melnerio.offcard.gp.tasks.OpenOtaSessionTask;
import com.melnerio.offcard.gp.tasks.OtaScriptTask;
import com.melnerio.offcard.gp.tasks.PutDataTask;
import com.melnerio.offcard.gp.tasks.PutKeyTask;
import com.melnerio.offcard.gp.tasks.ReportTask;
import com.melnerio.offcard.gp.tasks.ResetCardTask;
import com.melnerio.offcard.gp.tasks.SelectAppletTask;
import com.melnerio.offcard.gp.tasks.SendApduTask;
import com.melnerio.offcard.gp.tasks.SendBytesTask;
import com.melnerio.offcard.gp.tasks.SetCardTypeTask;
import com.melnerio.offcard.gp.tasks.SetStatusTask;
import com.melnerio.offcard.gp.tasks.StoreDataTask;
import com.melnerio.offcard.gp.tasks.UnblockPinTask;
import com.melnerio.offcard.gp.tasks.UpdateDataTask;
import com.melnerio.offcard.gp.tasks.UpdateRegistryOpenTask;
import com.melnerio.offcard.gp.tasks.UpdateRegistryTask;
import com.melnerio.offcard.util.ModelRegistry;

/**
 * Plugs into ModelRegistry through its registrator interface. CapFile, CapFileParser,
 * DataGrouping, GpCardProductionLifeCycleData, GpPrivileges, GsmSpecificInstallParameters,
 * LoadFile and UiccSystemSpecificInstallParameters have no import, so they come from this same
 * package.
 */
public class GpModelRegistrator implements ModelRegistry.IModelRegistrator {

    /**
     * Registers every GP model type with the given registry in one pass and returns nothing. It
     * reads only each class's Xml.ElementName constant and never inspects or changes what the
     * registry already holds, so anything about duplicates or overwrites is up to ModelRegistry.
     */
    @Override
    public void register(final ModelRegistry modelRegistry) {
        // GpKeyRepository is the only non-task, non-key type registered under its own ElementName
        // alone, with no copies in the two literal namespaces.
        modelRegistry.register(GpKeyRepository.Xml.ElementName, GpKeyRepository.class);
        // Each group of three lines from here to VisaSecureChannelKeySet follows one pattern. The
        // first call uses the class's own ElementName. The next two take only the local part of
        // that name and put it under each literal namespace. For example, CapFile ends up linked
        // from its own qualified name plus two namespace-qualified copies of the same local name,
        // and all three map to CapFile.class.
        modelRegistry.register(CapFile.Xml.ElementName, CapFile.class);
        // This four-argument overload takes the namespace string, the local name, a string
        // argument and the class. Most calls in this method pass null as the string argument.
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", CapFile.Xml.ElementName.getLocalName(), null, CapFile.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", CapFile.Xml.ElementName.getLocalName(), null, CapFile.class);
        // CapFileParser is one of only two types that pass a non-null string, here the literal
        // "CapFileParser". It passes it in all three of its registrations, so changing the string
        // means changing all three lines.
        modelRegistry.register(CapFileParser.Xml.ElementName, "CapFileParser", CapFileParser.class);
        // The string argument is repeated unchanged in the namespace copies, so all three
        // CapFileParser entries carry the same value.
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", CapFileParser.Xml.ElementName.getLocalName(), "CapFileParser", CapFileParser.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", CapFileParser.Xml.ElementName.getLocalName(), "CapFileParser", CapFileParser.class);
        // DataGrouping returns to the null-string form used by most of the three-way
        // registrations.
        modelRegistry.register(DataGrouping.Xml.ElementName, DataGrouping.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", DataGrouping.Xml.ElementName.getLocalName(), null, DataGrouping.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", DataGrouping.Xml.ElementName.getLocalName(), null, DataGrouping.class);
        // GpCardProductionLifeCycleData is registered under its own element name and both
        // namespace copies. Removing any one of the three lines leaves the class reachable through
        // only the other two names.
        modelRegistry.register(GpCardProductionLifeCycleData.Xml.ElementName, GpCardProductionLifeCycleData.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpCardProductionLifeCycleData.Xml.ElementName.getLocalName(), null, GpCardProductionLifeCycleData.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpCardProductionLifeCycleData.Xml.ElementName.getLocalName(), null, GpCardProductionLifeCycleData.class);
        // GpDapVerificationBlock is imported from the keysets package but sits here among the
        // card-content models. Its three registrations follow the same null-string pattern.
        modelRegistry.register(GpDapVerificationBlock.Xml.ElementName, GpDapVerificationBlock.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpDapVerificationBlock.Xml.ElementName.getLocalName(), null, GpDapVerificationBlock.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpDapVerificationBlock.Xml.ElementName.getLocalName(), null, GpDapVerificationBlock.class);
        // GpPrivileges follows the same pattern. Only the local part of its ElementName is reused
        // in the next two calls, so its original namespace does not carry over to them.
        modelRegistry.register(GpPrivileges.Xml.ElementName, GpPrivileges.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpPrivileges.Xml.ElementName.getLocalName(), null, GpPrivileges.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpPrivileges.Xml.ElementName.getLocalName(), null, GpPrivileges.class);
        // GpToken, also imported from the keysets package, gets the same three registrations as
        // the models around it.
        modelRegistry.register(GpToken.Xml.ElementName, GpToken.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpToken.Xml.ElementName.getLocalName(), null, GpToken.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpToken.Xml.ElementName.getLocalName(), null, GpToken.class);
        // The two install-parameter models, GSM-specific here and UICC system-specific below, are
        // registered the same way, each with null as the string argument.
        modelRegistry.register(GsmSpecificInstallParameters.Xml.ElementName, GsmSpecificInstallParameters.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GsmSpecificInstallParameters.Xml.ElementName.getLocalName(), null, GsmSpecificInstallParameters.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GsmSpecificInstallParameters.Xml.ElementName.getLocalName(), null, GsmSpecificInstallParameters.class);
        // LoadFile is the second and last type with a non-null string argument, the literal
        // "LoadFile", repeated in all three of its calls just as CapFileParser's string is.
        modelRegistry.register(LoadFile.Xml.ElementName, "LoadFile", LoadFile.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", LoadFile.Xml.ElementName.getLocalName(), "LoadFile", LoadFile.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", LoadFile.Xml.ElementName.getLocalName(), "LoadFile", LoadFile.class);
        // OtaParameters is imported from the card OTA package, not the keysets or util packages,
        // yet follows the same three-way null-string pattern.
        modelRegistry.register(OtaParameters.Xml.ElementName, OtaParameters.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", OtaParameters.Xml.ElementName.getLocalName(), null, OtaParameters.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", OtaParameters.Xml.ElementName.getLocalName(), null, OtaParameters.class);
        // UiccSystemSpecificInstallParameters completes the card-content group, which is 11 types
        // and 33 calls counting from CapFile.
        modelRegistry.register(UiccSystemSpecificInstallParameters.Xml.ElementName, UiccSystemSpecificInstallParameters.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", UiccSystemSpecificInstallParameters.Xml.ElementName.getLocalName(), null, UiccSystemSpecificInstallParameters.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", UiccSystemSpecificInstallParameters.Xml.ElementName.getLocalName(), null, UiccSystemSpecificInstallParameters.class);
        // The key-set group starts here: 18 key-set classes, each registered three times, for 54
        // calls in all. It ends with VisaSecureChannelKeySet.
        modelRegistry.register(EtsiDesDapKeySet.Xml.ElementName, EtsiDesDapKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", EtsiDesDapKeySet.Xml.ElementName.getLocalName(), null, EtsiDesDapKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", EtsiDesDapKeySet.Xml.ElementName.getLocalName(), null, EtsiDesDapKeySet.class);
        // The AES data-encryption key set comes before its non-AES counterpart, which is
        // registered further down. The two are separate classes with separate element names.
        modelRegistry.register(GpAesDataEncryptionKeySet.Xml.ElementName, GpAesDataEncryptionKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpAesDataEncryptionKeySet.Xml.ElementName.getLocalName(), null, GpAesDataEncryptionKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpAesDataEncryptionKeySet.Xml.ElementName.getLocalName(), null, GpAesDataEncryptionKeySet.class);
        // The confidential-loading key set and its AES variant, registered next, are separate
        // classes, each with its own three registrations.
        modelRegistry.register(GpConfidentialLoadingKeySet.Xml.ElementName, GpConfidentialLoadingKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpConfidentialLoadingKeySet.Xml.ElementName.getLocalName(), null, GpConfidentialLoadingKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpConfidentialLoadingKeySet.Xml.ElementName.getLocalName(), null, GpConfidentialLoadingKeySet.class);
        modelRegistry.register(GpAesConfidentialLoadingKeySet.Xml.ElementName, GpAesConfidentialLoadingKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpAesConfidentialLoadingKeySet.Xml.ElementName.getLocalName(), null, GpAesConfidentialLoadingKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpAesConfidentialLoadingKeySet.Xml.ElementName.getLocalName(), null, GpAesConfidentialLoadingKeySet.class);
        // The non-AES data-encryption key set is registered here, after both confidential-loading
        // sets. It gets three registrations like its AES counterpart.
        modelRegistry.register(GpDataEncryptionKeySet.Xml.ElementName, GpDataEncryptionKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpDataEncryptionKeySet.Xml.ElementName.getLocalName(), null, GpDataEncryptionKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpDataEncryptionKeySet.Xml.ElementName.getLocalName(), null, GpDataEncryptionKeySet.class);
        // The delegated-management key set and its DES variant, which follows, are separate
        // classes, each with its own element name and three registrations.
        modelRegistry.register(GpDelegatedManagementKeySet.Xml.ElementName, GpDelegatedManagementKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpDelegatedManagementKeySet.Xml.ElementName.getLocalName(), null, GpDelegatedManagementKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpDelegatedManagementKeySet.Xml.ElementName.getLocalName(), null, GpDelegatedManagementKeySet.class);
        modelRegistry.register(GpDelegatedManagementDesKeySet.Xml.ElementName, GpDelegatedManagementDesKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName(), null, GpDelegatedManagementDesKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName(), null, GpDelegatedManagementDesKeySet.class);
        // DES DAP verification is registered here, and RSA DAP verification further down. Together
        // with the ETSI DES DAP set at the head of this group, that makes three separate DAP
        // key-set classes.
        modelRegistry.register(GpDesDapVerificationKeySet.Xml.ElementName, GpDesDapVerificationKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpDesDapVerificationKeySet.Xml.ElementName.getLocalName(), null, GpDesDapVerificationKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpDesDapVerificationKeySet.Xml.ElementName.getLocalName(), null, GpDesDapVerificationKeySet.class);
        // GpGenericKeySet gets the same three registrations as the more specific key sets. How
        // lookups choose between these classes is up to the element names stored in each class.
        modelRegistry.register(GpGenericKeySet.Xml.ElementName, GpGenericKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpGenericKeySet.Xml.ElementName.getLocalName(), null, GpGenericKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpGenericKeySet.Xml.ElementName.getLocalName(), null, GpGenericKeySet.class);
        modelRegistry.register(GpPskTlsKeySet.Xml.ElementName, GpPskTlsKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpPskTlsKeySet.Xml.ElementName.getLocalName(), null, GpPskTlsKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpPskTlsKeySet.Xml.ElementName.getLocalName(), null, GpPskTlsKeySet.class);
        modelRegistry.register(GpReceiptKeySet.Xml.ElementName, GpReceiptKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpReceiptKeySet.Xml.ElementName.getLocalName(), null, GpReceiptKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpReceiptKeySet.Xml.ElementName.getLocalName(), null, GpReceiptKeySet.class);
        // The RSA DAP verification and RSA private CRT key sets follow, each registered three
        // times with a null string.
        modelRegistry.register(GpRsaDapVerificationKeySet.Xml.ElementName, GpRsaDapVerificationKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpRsaDapVerificationKeySet.Xml.ElementName.getLocalName(), null, GpRsaDapVerificationKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpRsaDapVerificationKeySet.Xml.ElementName.getLocalName(), null, GpRsaDapVerificationKeySet.class);
        modelRegistry.register(GpRsaPrivateCrtKeySet.Xml.ElementName, GpRsaPrivateCrtKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpRsaPrivateCrtKeySet.Xml.ElementName.getLocalName(), null, GpRsaPrivateCrtKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpRsaPrivateCrtKeySet.Xml.ElementName.getLocalName(), null, GpRsaPrivateCrtKeySet.class);
        // The base secure-channel key set, the general secure-channel set and the SCP03 set are
        // three separate classes, each registered under its own element name and both namespace
        // copies.
        modelRegistry.register(GpSecureChannelBaseKeySet.Xml.ElementName, GpSecureChannelBaseKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpSecureChannelBaseKeySet.Xml.ElementName.getLocalName(), null, GpSecureChannelBaseKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpSecureChannelBaseKeySet.Xml.ElementName.getLocalName(), null, GpSecureChannelBaseKeySet.class);
        modelRegistry.register(GpSecureChannelKeySet.Xml.ElementName, GpSecureChannelKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpSecureChannelKeySet.Xml.ElementName.getLocalName(), null, GpSecureChannelKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpSecureChannelKeySet.Xml.ElementName.getLocalName(), null, GpSecureChannelKeySet.class);
        modelRegistry.register(GpSecureChannel03KeySet.Xml.ElementName, GpSecureChannel03KeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", GpSecureChannel03KeySet.Xml.ElementName.getLocalName(), null, GpSecureChannel03KeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", GpSecureChannel03KeySet.Xml.ElementName.getLocalName(), null, GpSecureChannel03KeySet.class);
        // OtaKeySet is registered three ways, the same as OtaParameters in the card-content group
        // above.
        modelRegistry.register(OtaKeySet.Xml.ElementName, OtaKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", OtaKeySet.Xml.ElementName.getLocalName(), null, OtaKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", OtaKeySet.Xml.ElementName.getLocalName(), null, OtaKeySet.class);
        // VisaSecureChannelKeySet is the last three-way registration. Every type after this line
        // uses only one form.
        modelRegistry.register(VisaSecureChannelKeySet.Xml.ElementName, VisaSecureChannelKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", VisaSecureChannelKeySet.Xml.ElementName.getLocalName(), null, VisaSecureChannelKeySet.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", VisaSecureChannelKeySet.Xml.ElementName.getLocalName(), null, VisaSecureChannelKeySet.class);
        // The task group starts here: 38 classes, including Macro and MacroCollection. Each is
        // registered once under its own ElementName, with no namespace copies and no string
        // argument.
        modelRegistry.register(AuthenticateTask.Xml.ElementName, AuthenticateTask.class);
        // The encapsulated SCP03 task and its closing task sit side by side. Like every other
        // task, each has a single registration.
        modelRegistry.register(EncapsulatedSCP03Task.Xml.ElementName, EncapsulatedSCP03Task.class);
        modelRegistry.register(CloseEncapsulatedSCP03Task.Xml.ElementName, CloseEncapsulatedSCP03Task.class);
        modelRegistry.register(ChangePinTask.Xml.ElementName, ChangePinTask.class);
        // The OTA session tasks are spread across this group: close here, open and script further
        // down. Each has its own element name.
        modelRegistry.register(CloseOtaSessionTask.Xml.ElementName, CloseOtaSessionTask.class);
        modelRegistry.register(ConnectCardTask.Xml.ElementName, ConnectCardTask.class);
        // Four delete-related tasks are registered one after another, each once under its own
        // ElementName: card component, key, general delete, and then disconnect.
        modelRegistry.register(DeleteCardComponentTask.Xml.ElementName, DeleteCardComponentTask.class);
        modelRegistry.register(DeleteKeyTask.Xml.ElementName, DeleteKeyTask.class);
        modelRegistry.register(DeleteTask.Xml.ElementName, DeleteTask.class);
        modelRegistry.register(DisconnectCardTask.Xml.ElementName, DisconnectCardTask.class);
        modelRegistry.register(GetDataTask.Xml.ElementName, GetDataTask.class);
        modelRegistry.register(GetFreeSpaceTask.Xml.ElementName, GetFreeSpaceTask.class);
        modelRegistry.register(GetKeyInformationTask.Xml.ElementName, GetKeyInformationTask.class);
        modelRegistry.register(GetStatusTask.Xml.ElementName, GetStatusTask.class);
        // Four install-related tasks are registered here in a row, covering extradition, install,
        // alias and personalization.
        modelRegistry.register(InstallForExtraditionTask.Xml.ElementName, InstallForExtraditionTask.class);
        modelRegistry.register(InstallForInstallTask.Xml.ElementName, InstallForInstallTask.class);
        modelRegistry.register(InstallForAliasTask.Xml.ElementName, InstallForAliasTask.class);
        modelRegistry.register(InstallForPersonalizationTask.Xml.ElementName, InstallForPersonalizationTask.class);
        modelRegistry.register(LoadPackageTask.Xml.ElementName, LoadPackageTask.class);
        // Macro and MacroCollection sit inside the task group and use the same single-registration
        // form as the tasks.
        modelRegistry.register(Macro.Xml.ElementName, Macro.class);
        modelRegistry.register(MacroCollection.Xml.ElementName, MacroCollection.class);
        modelRegistry.register(MakeSelectableTask.Xml.ElementName, MakeSelectableTask.class);
        modelRegistry.register(OpenOtaSessionTask.Xml.ElementName, OpenOtaSessionTask.class);
        modelRegistry.register(OtaScriptTask.Xml.ElementName, OtaScriptTask.class);
        modelRegistry.register(PutDataTask.Xml.ElementName, PutDataTask.class);
        modelRegistry.register(PutKeyTask.Xml.ElementName, PutKeyTask.class);
        // The report, reset, select, send-APDU and send-bytes tasks each get one registration
        // here.
        modelRegistry.register(ReportTask.Xml.ElementName, ReportTask.class);
        modelRegistry.register(ResetCardTask.Xml.ElementName, ResetCardTask.class);
        modelRegistry.register(SelectAppletTask.Xml.ElementName, SelectAppletTask.class);
        modelRegistry.register(SendApduTask.Xml.ElementName, SendApduTask.class);
        modelRegistry.register(SendBytesTask.Xml.ElementName, SendBytesTask.class);
        modelRegistry.register(SetCardTypeTask.Xml.ElementName, SetCardTypeTask.class);
        modelRegistry.register(SetStatusTask.Xml.ElementName, SetStatusTask.class);
        modelRegistry.register(StoreDataTask.Xml.ElementName, StoreDataTask.class);
        modelRegistry.register(UnblockPinTask.Xml.ElementName, UnblockPinTask.class);
        modelRegistry.register(UpdateDataTask.Xml.ElementName, UpdateDataTask.class);
        // UpdateRegistryTask and UpdateRegistryOpenTask are separate classes with separate element
        // names, each registered once.
        modelRegistry.register(UpdateRegistryTask.Xml.ElementName, UpdateRegistryTask.class);
        modelRegistry.register(UpdateRegistryOpenTask.Xml.ElementName, UpdateRegistryOpenTask.class);
        // The crypto key group starts here: seven classes and 14 calls. Unlike the key sets, each
        // key class is registered only under the two literal namespaces, and never under its own
        // ElementName.
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", AesKey.Xml.ElementName.getLocalName(), null, AesKey.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", AesKey.Xml.ElementName.getLocalName(), null, AesKey.class);
        // DES-EDE and single-DES keys are separate classes, each registered under both namespaces.
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", DesEdeKey.Xml.ElementName.getLocalName(), null, DesEdeKey.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", DesEdeKey.Xml.ElementName.getLocalName(), null, DesEdeKey.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", DesKey.Xml.ElementName.getLocalName(), null, DesKey.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", DesKey.Xml.ElementName.getLocalName(), null, DesKey.class);
        // Four RSA classes follow: CRT key, key pair, private key and public key. Each gets one
        // registration per literal namespace.
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", RsaCrtKey.Xml.ElementName.getLocalName(), null, RsaCrtKey.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", RsaCrtKey.Xml.ElementName.getLocalName(), null, RsaCrtKey.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", RsaKeyPair.Xml.ElementName.getLocalName(), null, RsaKeyPair.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", RsaKeyPair.Xml.ElementName.getLocalName(), null, RsaKeyPair.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", RsaPrivateKey.Xml.ElementName.getLocalName(), null, RsaPrivateKey.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", RsaPrivateKey.Xml.ElementName.getLocalName(), null, RsaPrivateKey.class);
        // RsaPublicKey's second namespace registration is the 140th and last call.
        modelRegistry.register("http://www.gi-de.com/offcard/gptasks/1.0", RsaPublicKey.Xml.ElementName.getLocalName(), null, RsaPublicKey.class);
        modelRegistry.register("http://www.gi-de.com/offcard/gpkeyfile/1.0", RsaPublicKey.Xml.ElementName.getLocalName(), null, RsaPublicKey.class);
    }
}
