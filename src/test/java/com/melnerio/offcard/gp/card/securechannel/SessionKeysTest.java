package com.melnerio.offcard.gp.card.securechannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melnerio.offcard.gp.card.apdu.GpApduBuilder;
import com.melnerio.offcard.gp.card.components.GpSecurityDomain;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.keysets.GpSecureChannel03KeySet;
import com.melnerio.offcard.gp.keysets.GpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.util.ChannelDecorator;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.ResponseApdu;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

/**
 * SCP01, SCP02, SCP03 and encapsulated SCP03 session keys and cryptograms, checked against the specification's
 * derivations computed here with the JDK (DES) and Bouncy Castle (AES-CMAC).
 */
public class SessionKeysTest
{
    private static final Bytes Key = new Bytes("404142434445464748494A4B4C4D4E4F");
    private static final Bytes Kdd = new Bytes("00008358001168914581");
    private static final Bytes HostChallenge = new Bytes("0102030405060708");

    private static byte[] des3(Bytes key)
    {
        return new Bytes(key).append(key.getLeft(8)).toByteArray();
    }

    private static Bytes des3(String mode, Bytes key, Bytes data) throws Exception
    {
        Cipher cipher = Cipher.getInstance("DESede/" + mode + "/NoPadding");
        if (mode.equals("CBC"))
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(des3(key), "DESede"), new IvParameterSpec(new byte[8]));
        else
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(des3(key), "DESede"));
        return new Bytes(cipher.doFinal(data.toByteArray()));
    }

    /** Full triple-DES MAC, ISO 9797-1 method 2 padding. */
    private static Bytes mac(Bytes key, Bytes data) throws Exception
    {
        Bytes padded = new Bytes(data).append(0x80);
        while (padded.getLength() % 8 != 0)
            padded.append(0);
        return des3("CBC", key, padded).getRight(8);
    }

    private static Bytes response(Bytes body, Bytes cryptogram, int keyVersion)
    {
        return new Bytes(body).append(cryptogram).append(HostChallenge).append(keyVersion);
    }

    private static void assertRejected(Runnable create)
    {
        try {
            create.run();
            fail("wrong card cryptogram accepted");
        } catch (InvalidDataException expected) {
        }
    }

    @Test
    public void scp01() throws Exception
    {
        Bytes cardChallenge = new Bytes("1112131415161718");
        Bytes derivation = cardChallenge.getMid(4, 4).append(HostChallenge.getLeft(4))
            .append(cardChallenge.getLeft(4)).append(HostChallenge.getMid(4, 4));
        Bytes sessionEnc = des3("ECB", Key, derivation);
        Bytes body = new Bytes(Kdd).append(new Bytes("FF01")).append(cardChallenge);
        Bytes cardCryptogram = mac(sessionEnc, new Bytes(HostChallenge).append(cardChallenge));
        GpSecureChannelKeySet keySet = new GpSecureChannelKeySet(Key, Key, Key);
        GpSecureChannel01SessionKeys keys = new GpSecureChannel01SessionKeys(keySet, response(body, cardCryptogram, 0));
        assertEquals(mac(sessionEnc, new Bytes(cardChallenge).append(HostChallenge)), keys.getHostCryptogram());
        assertEquals(0xFF, keys.getKeySetVersion());
        assertRejected(() -> new GpSecureChannel01SessionKeys(keySet, response(body, cardCryptogram.getRight(7).append(0), 0)));
    }

    @Test
    public void scp02() throws Exception
    {
        Bytes counterAndChallenge = new Bytes("0001212223242526");
        Bytes sessionEnc = des3("CBC", Key, new Bytes("0182 0001 000000000000000000000000"));
        Bytes body = new Bytes(Kdd).append(new Bytes("FF02")).append(counterAndChallenge);
        Bytes cardCryptogram = mac(sessionEnc, new Bytes(HostChallenge).append(counterAndChallenge));
        GpSecureChannelKeySet keySet = new GpSecureChannelKeySet(Key, Key, Key);
        GpSecureChannel02SessionKeys keys = new GpSecureChannel02SessionKeys(keySet, response(body, cardCryptogram, 0));
        assertEquals(mac(sessionEnc, new Bytes(counterAndChallenge).append(HostChallenge)), keys.getHostCryptogram());
        assertEquals(sessionEnc, keys.get_sessionCEncKeyValue());
        assertRejected(() -> new GpSecureChannel02SessionKeys(keySet, response(body, cardCryptogram.getRight(7).append(0), 0)));

        final List<CommandApdu> sent = new ArrayList<CommandApdu>();
        IChannel isd = new GpSecurityDomainChannel(new Aid("A000000003000000"), new Bytes("0001"), new GpCardProductionLifeCycleData());
        IChannel card = new ChannelDecorator(isd) {
            public ResponseApdu send(CommandApdu command)
            {
                sent.add(command);
                return new ResponseApdu(new Bytes("9000"));
            }
        };
        GpSecureChannel02 channel = new GpSecureChannel02(card, response(body, cardCryptogram, 0), new GpApduBuilder());
        channel.initializeAuthentication(keySet);
        // a C-MAC over 250 data bytes covers all of them, behind an extended Lc
        Bytes data = new Bytes(250).set(0, 0x11);
        Bytes macInput = new Bytes("84 E8 00 00 000102").append(data);
        CommandApdu load = channel.getCMacApdu(new CommandApdu(0x80, 0xE8, 0x00, 0x00, data));
        assertEquals(keys.calculateCommandMac(macInput, null), load.getData().getRight(8));
        // a chained block without chain data still goes out encrypted at C-ENC and C-MAC
        channel.setSecurityLevel(GpSecureChannel.SecurityLevel.CEncCMac);
        Bytes keyData = new Bytes("01 80 10 505152535455565758595A5B5C5D5E5F");
        channel.sendSimple(new CommandApdu(0x80, 0xD8, 0x01, 0x81, keyData), null);
        assertEquals(des3("CBC", sessionEnc, new Bytes(keyData).append(new Bytes("80 00000000"))), sent.get(0).getData());
    }

    /** NIST SP 800-108 counter mode KDF with AES-CMAC, as SCP03 derives. */
    private static Bytes kdf(Bytes key, int label, int bits, Bytes context)
    {
        Bytes data = new Bytes(11).append(label).append(0).append(bits >> 8).append(bits & 0xFF).append(1).append(context);
        return cmac(key, data).getLeft(bits / 8);
    }

    /** One AES block enciphered. */
    private static Bytes aes(Bytes key, Bytes block)
    {
        AESEngine aes = new AESEngine();
        aes.init(true, new KeyParameter(key.toByteArray()));
        byte[] out = new byte[16];
        aes.processBlock(block.toByteArray(), 0, out, 0);
        return new Bytes(out);
    }

    private static Bytes cmac(Bytes key, Bytes data)
    {
        CMac cmac = new CMac(new AESEngine());
        cmac.init(new KeyParameter(key.toByteArray()));
        byte[] out = new byte[16];
        cmac.update(data.toByteArray(), 0, data.getLength());
        cmac.doFinal(out, 0);
        return new Bytes(out);
    }

    @Test
    public void scp03() throws Exception
    {
        Bytes cardChallenge = new Bytes("3132333435363738");
        Bytes context = new Bytes(HostChallenge).append(cardChallenge);
        Bytes sessionMac = kdf(Key, 0x06, 128, context);
        Bytes cardCryptogram = kdf(sessionMac, 0x00, 64, context);
        Bytes body = new Bytes(Kdd).append(new Bytes("30 03 00")).append(cardChallenge);
        GpSecureChannel03KeySet keySet = new GpSecureChannel03KeySet(Key, Key, Key);
        GpSecureChannel03SessionKeys keys = new GpSecureChannel03SessionKeys(keySet, response(body, cardCryptogram, 0x30));
        assertEquals(kdf(sessionMac, 0x01, 64, context), keys.getHostCryptogram());
        assertEquals(kdf(Key, 0x04, 128, context), keys.get_sessionCEncKeyValue());
        assertRejected(() -> new GpSecureChannel03SessionKeys(keySet, response(body, cardCryptogram.getRight(7).append(0), 0x30)));
    }


    /**
     * Encapsulated SCP03 as EncapsulatedSCP03Task opens it: the card challenge is derived from the
     * next sequence counter and the AID, and INITIALIZE UPDATE, EXTERNAL AUTHENTICATE and the
     * C-MACed command go out over the OTA channel in one buffer.
     */
    @Test
    public void encapsulatedScp03() throws Exception
    {
        Aid aid = new Aid("A000000151000000");
        Bytes initializeUpdateResponse = new Bytes(Kdd).append(new Bytes("30 03 70 3132333435363738 0000000000000000 00002A 9000"));
        final List<Bytes> sent = new ArrayList<Bytes>();
        IChannel card = new GpSecurityDomainChannel(aid, new Bytes("002A"), new GpCardProductionLifeCycleData());
        IChannel ota = new ChannelDecorator(card) {
            public Bytes send(Bytes buffer)
            {
                sent.add(buffer);
                return new Bytes("9000");
            }
        };
        GpSecureChannel03SessionKeys keys = new GpSecureChannel03SessionKeys(new GpSecureChannel03KeySet(Key, Key, Key), initializeUpdateResponse, true);
        GpSecureChannel03Encapsulated channel = new GpSecureChannel03Encapsulated(card, initializeUpdateResponse,
            new GpApduBuilder(), keys, ota, GpSecureChannel.SecurityLevel.CMac, aid);
        assertEquals(0x9000, channel.send(new CommandApdu(new Bytes("80 CA 00 66 00"))).getStatusWord());

        Bytes buffer = sent.get(0);
        Bytes hostChallenge = buffer.getMid(5, 8);
        assertEquals(new Bytes("80 50 30 00 08").append(hostChallenge).append(new Bytes("00 C0 00 00 1C")), buffer.getLeft(18));
        Bytes cardChallenge = kdf(Key, 0x02, 64, new Bytes("00002B").append(aid));
        Bytes context = new Bytes(hostChallenge).append(cardChallenge);
        Bytes sessionMac = kdf(Key, 0x06, 128, context);
        assertEquals(kdf(Key, 0x04, 128, context), keys.get_sessionCEncKeyValue());
        assertEquals(kdf(Key, 0x07, 128, context), keys.get_sessionRMacKeyValue());
        Bytes externalAuthenticate = new Bytes("84 82 01 00 10").append(kdf(sessionMac, 0x01, 64, context));
        Bytes chaining = cmac(sessionMac, new Bytes(16).append(externalAuthenticate));
        externalAuthenticate.append(chaining.getLeft(8));
        Bytes command = new Bytes("84 CA 00 66 08");
        command.append(cmac(sessionMac, new Bytes(chaining).append(command)).getLeft(8));
        assertEquals(new Bytes(externalAuthenticate).append(command), buffer.getRight(buffer.getLength() - 18));

        // a command with neither data nor Le goes out behind the prefix too
        channel.send(new CommandApdu(new Bytes("00 70 80 01")));
        assertEquals(new Bytes("04 70 80 01 08"), sent.get(1).getMid(39, 5));

        // a command with data goes out once, even when the card would take it again; a GET STATUS
        // asks for the next entries with P2 03 while the card answers 9000
        final List<Bytes> answers = new ArrayList<Bytes>();
        IChannel answering = new ChannelDecorator(card) {
            public Bytes send(Bytes buffer)
            {
                sent.add(buffer);
                return answers.remove(0);
            }
        };
        channel = new GpSecureChannel03Encapsulated(card, initializeUpdateResponse,
            new GpApduBuilder(), keys, answering, GpSecureChannel.SecurityLevel.CMac, aid);
        sent.clear();
        answers.add(new Bytes("9000"));
        answers.add(new Bytes("9000"));
        assertEquals(0x9000, channel.send(new CommandApdu(new Bytes("80 E4 00 00 04 4F02F000 00"))).getStatusWord());
        assertEquals(1, sent.size());
        sent.clear();
        answers.clear();
        answers.add(new Bytes("E3024F00 9000"));
        answers.add(new Bytes("E3024F01 9000"));
        answers.add(new Bytes("6A88"));
        ResponseApdu status = channel.send(new CommandApdu(new Bytes("80 F2 80 02 02 4F00 00")));
        assertEquals(new Bytes("E3024F00 E3024F01"), status.getData());
        assertEquals(3, sent.size());
        assertEquals(new Bytes("84 F2 80 03"), sent.get(2).getMid(39, 4));
    }

    /**
     * An SCP03 card opened with C-MAC and R-MAC: GET STATUS gets 6310 without data, and the GET
     * RESPONSE after it brings the entry with the R-MAC over the GET STATUS command's chaining
     * value, entry and status word.
     */
    private static class ResponseMacCard extends ChannelDecorator
    {
        static final Bytes CardChallenge = new Bytes("3132333435363738");
        static final Bytes Entry = new Bytes("08 A000000003000000 0F 9E");
        private final boolean _corrupted;
        private Bytes _sessionMac;
        private Bytes _sessionRMac;
        private Bytes _chaining = new Bytes(16);

        ResponseMacCard(boolean corrupted)
        {
            super(new GpSecurityDomainChannel(new Aid("A000000003000000"), new Bytes("0001"), new GpCardProductionLifeCycleData()));
            _corrupted = corrupted;
        }

        public ResponseApdu send(CommandApdu command)
        {
            Bytes apdu = command.toBytes();
            if (command.getIns() == 0x50) {
                Bytes context = new Bytes(command.getData()).append(CardChallenge);
                _sessionMac = kdf(Key, 0x06, 128, context);
                _sessionRMac = kdf(Key, 0x07, 128, context);
                return new ResponseApdu(new Bytes(Kdd).append(new Bytes("30 03 20")).append(CardChallenge)
                    .append(kdf(_sessionMac, 0x00, 64, context)), 0x9000);
            }
            if ((command.getCla() & 0x04) != 0)
                _chaining = cmac(_sessionMac, new Bytes(_chaining).append(apdu.getLeft(5 + apdu.get(4) - 8)));
            if (command.getIns() == 0xF2)
                return new ResponseApdu(new Bytes(), (command.getP2() & 1) == 0 ? 0x6310 : 0x6A88);
            if (command.getIns() == 0xC0) {
                Bytes mac = cmac(_sessionRMac, new Bytes(_chaining).append(Entry).append(new Bytes("9000"))).getLeft(8);
                // one byte changed on the way
                if (_corrupted)
                    mac.set(0, mac.get(0) ^ 0x01);
                return new ResponseApdu(new Bytes(Entry).append(mac), 0x9000);
            }
            return new ResponseApdu(new Bytes(), 0x9000);
        }
    }

    private static ICardComponentProperties[] getStatusAtMacLevel(boolean corrupted) throws Exception
    {
        GpSecurityDomain isd = new GpSecurityDomain(new ResponseMacCard(corrupted), new Aid("A000000003000000"));
        isd.initializeUpdate(0x30, 0);
        isd.initializeAuthentication(new IGpSecureChannelKeySet[] {new GpSecureChannel03KeySet(Key, Key, Key)});
        isd.externalAuthenticate(GpSecureChannel.SecurityLevel.Mac);
        return isd.getCardComponentProperties(ICardComponent.Subset.IssuerSecurityDomain);
    }

    @Test
    public void getStatusOverOtaChecksTheResponseMacOfItsGetResponse() throws Exception
    {
        ICardComponentProperties[] entries = getStatusAtMacLevel(false);
        assertEquals(1, entries.length);
        assertEquals(new Aid("A000000003000000"), entries[0].getComponentAid());
        try {
            getStatusAtMacLevel(true);
            fail("GET RESPONSE with a wrong response MAC accepted");
        } catch (GpSecureChannelException expected) {
        }

        // encapsulated SCP03 checks the R-MAC of every GET STATUS pass, each under its own keys,
        // and at EncMac decrypts every pass's entry
        assertEquals(new Bytes("E3024F01 E3024F02"), getStatusEncapsulated(GpSecureChannel.SecurityLevel.Mac, false).getData());
        assertEquals(new Bytes("E3024F01 E3024F02"), getStatusEncapsulated(GpSecureChannel.SecurityLevel.EncMac, false).getData());
        try {
            getStatusEncapsulated(GpSecureChannel.SecurityLevel.Mac, true);
            fail("first GET STATUS entry with a wrong response MAC accepted");
        } catch (GpSecureChannelException expected) {
        }
    }

    /**
     * Two GET STATUS passes with an entry and its R-MAC each, then 6A88; with R-ENC the entry is
     * encrypted under the pass's S-ENC with the counter block 80 00 .. 01 as IV; with corrupted,
     * the MAC of the first entry has one byte changed.
     */
    private static ResponseApdu getStatusEncapsulated(final GpSecureChannel.SecurityLevel level, final boolean corrupted) throws Exception
    {
        final Aid aid = new Aid("A000000151000000");
        Bytes initializeUpdateResponse = new Bytes(Kdd).append(new Bytes("30 03 70 3132333435363738 0000000000000000 00002A 9000"));
        IChannel card = new GpSecurityDomainChannel(aid, new Bytes("002A"), new GpCardProductionLifeCycleData());
        IChannel ota = new ChannelDecorator(card) {
            int _pass = 0;

            public Bytes send(Bytes buffer)
            {
                if (++_pass == 3)
                    return new Bytes("6A88");
                Bytes context = buffer.getMid(5, 8).append(kdf(Key, 0x02, 64, new Bytes((long)(0x2A + _pass), 3).append(aid)));
                Bytes sessionMac = kdf(Key, 0x06, 128, context);
                Bytes chaining = cmac(sessionMac, new Bytes(16).append(buffer.getMid(18, 13)));
                chaining = cmac(sessionMac, chaining.append(buffer.getMid(39, buffer.getLength() - 47)));
                Bytes entry = new Bytes("E3024F0" + _pass);
                if (level.usesREnc()) {
                    Bytes sessionEnc = kdf(Key, 0x04, 128, context);
                    // one CBC block: the padded entry XOR the IV, enciphered
                    Bytes iv = aes(sessionEnc, new Bytes(16).set(0, 0x80).set(15, 0x01));
                    entry.append(0x80).append(new Bytes(11));
                    for (int i = 0; i < 16; i++)
                        entry.set(i, entry.get(i) ^ iv.get(i));
                    entry = aes(sessionEnc, entry);
                }
                Bytes mac = cmac(kdf(Key, 0x07, 128, context), chaining.append(entry).append(new Bytes("9000"))).getLeft(8);
                if (corrupted && _pass == 1)
                    mac.set(0, mac.get(0) ^ 0x01);
                return entry.append(mac).append(new Bytes("9000"));
            }
        };
        GpSecureChannel03SessionKeys keys = new GpSecureChannel03SessionKeys(new GpSecureChannel03KeySet(Key, Key, Key), initializeUpdateResponse, true);
        GpSecureChannel03Encapsulated channel = new GpSecureChannel03Encapsulated(card, initializeUpdateResponse,
            new GpApduBuilder(), keys, ota, level, aid);
        return channel.send(new CommandApdu(new Bytes("80 F2 80 02 02 4F00 00")));
    }
}
