// Stand-in for a GlobalPlatform card behind the VOP socket card simulator: ISD, SCP02, registry, keys (JDK crypto only).
package vopcard;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One card: an issuer security domain with SCP02 key sets (40..4F by default, version 0xFF), a
 * registry of load files, applications and security domains, and the data objects CPLC (9F7F),
 * card data (66), key derivation data (CF) and key information (E0). SELECT, GET DATA, INITIALIZE
 * UPDATE, EXTERNAL AUTHENTICATE, GET STATUS, INSTALL, LOAD, DELETE, PUT KEY, STORE DATA, MANAGE
 * CHANNEL and SELECT MF are answered from that state; commands with CLA bit 0x04 have their C-MAC
 * checked (and data decrypted at level 03) the way SCP02 option 15/55 prescribes.
 */
public class GpCard
{
    public static final int LC_LOADED = 0x01;
    public static final int LC_INSTALLED = 0x03;
    public static final int LC_SELECTABLE = 0x07;
    public static final int LC_SD_PERSONALIZED = 0x0F;

    /** A registry entry: kind 0x80 ISD, 0x40 application or security domain, 0x20 load file. */
    public static class Entry
    {
        public final int kind;
        public final byte[] aid;
        public int lifeCycle;
        public byte[] privileges;
        public final List<byte[]> modules = new ArrayList<byte[]>();
        public byte[] loadFileAid;
        public final ByteArrayOutputStream storedData = new ByteArrayOutputStream();

        Entry(int kind, byte[] aid, int lifeCycle, byte[] privileges)
        {
            this.kind = kind;
            this.aid = aid;
            this.lifeCycle = lifeCycle;
            this.privileges = privileges;
        }

        boolean isSecurityDomain()
        {
            return (privileges[0] & 0x80) != 0;
        }
    }

    private static final byte[] ATR = withTck(hex("3B 88 80 01 80 73 C8 21 13 82 90 00"));

    private final SecureRandom _random = new SecureRandom();
    private final int _scpOption;
    private final List<Entry> _registry = new ArrayList<Entry>();
    private final Map<Integer, byte[][]> _keySets = new LinkedHashMap<Integer, byte[][]>();
    private final byte[] _cplc;
    private boolean _powered;
    private int _sequenceCounter;
    private final Map<Integer, Entry> _selected = new HashMap<Integer, Entry>();
    private final boolean[] _channels = new boolean[4];

    // secure channel session
    private byte[] _sessionEnc, _sessionMac, _sessionDek;
    private byte[] _hostChallenge, _cardChallenge;
    private int _sessionKeySetVersion;
    private boolean _authenticated;
    private int _securityLevel;
    private byte[] _icv;

    // INSTALL [for load] waiting for its LOAD blocks, and INSTALL [for personalization] target
    private byte[] _loadFileAid;
    private ByteArrayOutputStream _loadData;
    private int _nextBlock;
    private Entry _personalized;

    public GpCard()
    {
        this(hex("A0 00 00 00 03 00 00 00"), 0x15);
    }

    public GpCard(byte[] isdAid, int scpOption)
    {
        _scpOption = scpOption;
        _registry.add(new Entry(0x80, isdAid, LC_SD_PERSONALIZED, new byte[] {(byte) 0x9E, 0, 0}));
        byte[] key = hex("40 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F");
        _keySets.put(0xFF, new byte[][] {key, key.clone(), key.clone()});
        // CPLC: fabricator, IC type, OS id/date/level, fabrication date, IC serial, ... (42 bytes)
        _cplc = hex("47 90 50 40 47 91 81 02 31 00 83 58 00 11 68 91 45 81 48 12 83 65 00 00 00 00 01 2F 31 30 31 31 36 38 00 00 00 00 00 00 00 00");
        _channels[0] = true;
    }

    public byte[] getAtr()
    {
        return ATR.clone();
    }

    public boolean isPowered()
    {
        return _powered;
    }

    public List<Entry> getRegistry()
    {
        return _registry;
    }

    public Map<Integer, byte[][]> getKeySets()
    {
        return _keySets;
    }

    public void powerOn()
    {
        _powered = true;
    }

    public void powerOff()
    {
        _powered = false;
        resetSession();
    }

    /** Warm or cold reset: the card is powered, the ISD selected on the basic channel. */
    public byte[] reset()
    {
        _powered = true;
        resetSession();
        return getAtr();
    }

    private void resetSession()
    {
        closeSecureChannel();
        _selected.clear();
        Arrays.fill(_channels, false);
        _channels[0] = true;
        _selected.put(0, _registry.get(0));
        _loadFileAid = null;
        _loadData = null;
        _personalized = null;
    }

    private void closeSecureChannel()
    {
        _authenticated = false;
        _securityLevel = 0;
        _icv = null;
        _sessionEnc = _sessionMac = _sessionDek = null;
    }

    /** Processes one command APDU; returns response data and status word. */
    public byte[] process(byte[] apdu)
    {
        if (!_powered)
            return sw(0x6F00);
        if (apdu.length < 4)
            return sw(0x6700);
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        byte[] data = new byte[0];
        if (apdu.length > 5)
        {
            int lc = apdu[4] & 0xFF;
            if (apdu.length < 5 + lc)
                return sw(0x6700);
            data = Arrays.copyOfRange(apdu, 5, 5 + lc);
        }
        // ISO (00..07) and GlobalPlatform (80..87) classes: bit 0x04 secure messaging, low bits the channel
        if ((cla & 0x78) != 0)
            return sw(0x6E00);
        int channel = cla & 0x03;
        if (!_channels[channel])
            return sw(0x6881);
        try
        {
            if ((cla & 0x04) != 0)
                data = unwrap(cla, ins, p1, p2, data);
            return dispatch(cla & 0x80, channel, ins, p1, p2, data);
        }
        catch (CardError e)
        {
            return sw(e.sw);
        }
    }

    private byte[] dispatch(int proprietary, int channel, int ins, int p1, int p2, byte[] data) throws CardError
    {
        Entry selected = _selected.get(channel);
        switch (ins)
        {
        case 0xA4:
            return select(channel, p1, p2, data);
        case 0x70:
            return manageChannel(channel, p1, p2);
        }
        if (selected == null)
            throw new CardError(0x6985);
        if (selected.kind != 0x80)
            throw new CardError(0x6D00);
        switch (ins)
        {
        case 0xCA:
            return getData(p1, p2);
        case 0x50:
            return initializeUpdate(p1, data);
        case 0x82:
            return externalAuthenticate(p1, data);
        }
        if (proprietary == 0)
            throw new CardError(0x6D00);
        if (!_authenticated)
            throw new CardError(0x6982);
        switch (ins)
        {
        case 0xF2:
            return getStatus(p1, p2, data);
        case 0xE6:
            return install(p1, data);
        case 0xE8:
            return load(p1, p2, data);
        case 0xE4:
            return delete(p2, data);
        case 0xD8:
            return putKey(p1, data);
        case 0xE2:
            return storeData(data);
        default:
            throw new CardError(0x6D00);
        }
    }

    // ---- ISO commands

    private byte[] select(int channel, int p1, int p2, byte[] data) throws CardError
    {
        if (p1 == 0x00)
        {
            // SELECT MF (by file identifier 3F00 or with no data)
            if (data.length != 0 && !Arrays.equals(data, new byte[] {0x3F, 0x00}))
                throw new CardError(0x6A82);
            if ((p2 & 0x0C) == 0x0C)
                return sw(0x9000);
            return concat(tlv(0x62, concat(tlv(0x82, new byte[] {0x38}), tlv(0x83, new byte[] {0x3F, 0x00}))), sw(0x9000));
        }
        if (p1 != 0x04)
            throw new CardError(0x6A86);
        Entry found = null;
        if (data.length == 0)
            found = _registry.get(0);
        else
            for (Entry entry : _registry)
                if (entry.kind != 0x20 && entry.lifeCycle >= LC_SELECTABLE && startsWith(entry.aid, data))
                {
                    found = entry;
                    break;
                }
        if (found == null)
            throw new CardError(0x6A82);
        if (found != _selected.get(channel))
            closeSecureChannel();
        _selected.put(channel, found);
        byte[] proprietary = found.kind == 0x80
                ? concat(tlv(0x73, cardData()), tlv(0x9F, 0x65, new byte[] {(byte) 0xFF}))
                : tlv(0x9F, 0x65, new byte[] {(byte) 0xFF});
        return concat(tlv(0x6F, concat(tlv(0x84, found.aid), tlv(0xA5, proprietary))), sw(0x9000));
    }

    private byte[] manageChannel(int channel, int p1, int p2) throws CardError
    {
        if (p1 == 0x00)
        {
            int opened = p2;
            if (opened == 0)
                for (int i = 1; i < _channels.length && opened == 0; i++)
                    if (!_channels[i])
                        opened = i;
            if (opened == 0 || opened >= _channels.length)
                throw new CardError(0x6A81);
            _channels[opened] = true;
            _selected.put(opened, _selected.get(channel));
            return p2 == 0 ? concat(new byte[] {(byte) opened}, sw(0x9000)) : sw(0x9000);
        }
        if (p1 == 0x80 && p2 > 0 && p2 < _channels.length && _channels[p2])
        {
            _channels[p2] = false;
            _selected.remove(p2);
            return sw(0x9000);
        }
        throw new CardError(0x6A86);
    }

    // ---- GlobalPlatform commands

    private byte[] getData(int p1, int p2) throws CardError
    {
        switch ((p1 << 8) | p2)
        {
        case 0x9F7F:
            return concat(tlv(0x9F, 0x7F, _cplc), sw(0x9000));
        case 0x0066:
            return concat(tlv(0x66, tlv(0x73, cardData())), sw(0x9000));
        case 0x00CF:
            return concat(tlv(0xCF, keyDerivationData()), sw(0x9000));
        case 0x00E0:
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            for (Map.Entry<Integer, byte[][]> keySet : _keySets.entrySet())
                for (int id = 1; id <= keySet.getValue().length; id++)
                    info.writeBytes(tlv(0xC0, new byte[] {(byte) id, keySet.getKey().byteValue(), (byte) 0x80, 0x10}));
            return concat(tlv(0xE0, info.toByteArray()), sw(0x9000));
        default:
            throw new CardError(0x6A88);
        }
    }

    /** Card recognition data: GP 2.1.1, SCP02 with this card's option. */
    private byte[] cardData()
    {
        return concat(tlv(0x06, hex("2A 86 48 86 FC 6B 01")),
                tlv(0x60, tlv(0x06, hex("2A 86 48 86 FC 6B 02 02 01 01"))),
                tlv(0x63, tlv(0x06, hex("2A 86 48 86 FC 6B 03"))),
                tlv(0x64, tlv(0x06, concat(hex("2A 86 48 86 FC 6B 04 02"), new byte[] {(byte) _scpOption}))));
    }

    /** Ten bytes: the last two of the ISD AID and eight from the CPLC (IC fabrication data). */
    private byte[] keyDerivationData()
    {
        byte[] isd = _registry.get(0).aid;
        return concat(Arrays.copyOfRange(isd, isd.length - 2, isd.length), Arrays.copyOfRange(_cplc, 10, 18));
    }

    private byte[] initializeUpdate(int keySetVersion, byte[] hostChallenge) throws CardError
    {
        closeSecureChannel();
        if (hostChallenge.length != 8)
            throw new CardError(0x6700);
        if (keySetVersion == 0)
            keySetVersion = _keySets.keySet().iterator().next();
        byte[][] keys = _keySets.get(keySetVersion);
        if (keys == null)
            throw new CardError(0x6A88);
        _sequenceCounter = (_sequenceCounter + 1) & 0xFFFF;
        byte[] counter = {(byte) (_sequenceCounter >> 8), (byte) _sequenceCounter};
        _sessionEnc = deriveSessionKey(keys[0], 0x0182, counter);
        _sessionMac = deriveSessionKey(keys[1], 0x0101, counter);
        _sessionDek = deriveSessionKey(keys[2], 0x0181, counter);
        byte[] challenge = new byte[6];
        if ((_scpOption & 0x40) != 0)
            // option 55: the card challenge is the start of a MAC over the ISD AID, predictable by the host
            challenge = Arrays.copyOf(fullMac(_sessionMac, _registry.get(0).aid), 6);
        else
            _random.nextBytes(challenge);
        _cardChallenge = concat(counter, challenge);
        _hostChallenge = hostChallenge;
        _sessionKeySetVersion = keySetVersion;
        byte[] cryptogram = fullMac(_sessionEnc, concat(_hostChallenge, _cardChallenge));
        return concat(keyDerivationData(), new byte[] {(byte) keySetVersion, 0x02}, _cardChallenge, cryptogram, sw(0x9000));
    }

    private byte[] externalAuthenticate(int level, byte[] hostCryptogram) throws CardError
    {
        if (_sessionEnc == null || _icv == null || hostCryptogram.length != 8)
        {
            closeSecureChannel();
            throw new CardError(0x6985);
        }
        byte[] expected = fullMac(_sessionEnc, concat(_cardChallenge, _hostChallenge));
        if (!Arrays.equals(expected, hostCryptogram) || (level & ~0x03) != 0)
        {
            closeSecureChannel();
            throw new CardError(0x6300);
        }
        _authenticated = true;
        _securityLevel = level;
        return sw(0x9000);
    }

    /**
     * Checks the C-MAC of a command with CLA bit 0x04 and returns its plain data. The MAC covers
     * CLA (channel bits cleared), INS, P1, P2, Lc of plain data + 8 and the plain data; its ICV is
     * the previous MAC, DES-encrypted with the first half of the C-MAC key when option bit 0x10 is set.
     */
    private byte[] unwrap(int cla, int ins, int p1, int p2, byte[] data) throws CardError
    {
        boolean externalAuthenticate = ins == 0x82 && (cla & 0x80) != 0;
        if (_sessionMac == null || (!_authenticated && !externalAuthenticate) || data.length < 8)
        {
            closeSecureChannel();
            throw new CardError(0x6982);
        }
        byte[] mac = Arrays.copyOfRange(data, data.length - 8, data.length);
        byte[] plain = Arrays.copyOf(data, data.length - 8);
        if (_authenticated && (_securityLevel & 0x02) != 0 && plain.length > 0)
            plain = removePadding(cipher("DESede/CBC/NoPadding", Cipher.DECRYPT_MODE, _sessionEnc, new byte[8], plain));
        byte[] icv = new byte[8];
        if (_authenticated && _icv != null)
            icv = (_scpOption & 0x10) != 0 ? cipher("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOf(_sessionMac, 8), null, _icv) : _icv;
        byte[] header = {(byte) ((cla | 0x04) & 0xFC), (byte) ins, (byte) p1, (byte) p2, (byte) (plain.length + 8)};
        if (!Arrays.equals(retailMac(_sessionMac, icv, concat(header, plain)), mac))
        {
            closeSecureChannel();
            throw new CardError(0x6982);
        }
        _icv = mac;
        return plain;
    }

    private byte[] getStatus(int p1, int p2, byte[] data) throws CardError
    {
        byte[] search = new byte[0];
        if (data.length >= 2 && data[0] == 0x4F)
            search = Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF));
        boolean tlv = (p2 & 0x02) != 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Entry entry : _registry)
        {
            boolean wanted = p1 == 0x80 ? entry.kind == 0x80 : p1 == 0x40 ? entry.kind == 0x40 : (p1 == 0x20 || p1 == 0x10) && entry.kind == 0x20;
            if (!wanted || !startsWith(entry.aid, search))
                continue;
            if (tlv)
            {
                byte[] body = concat(tlv(0x4F, entry.aid), tlv(0x9F, 0x70, new byte[] {(byte) entry.lifeCycle}));
                if (entry.kind != 0x20)
                    body = concat(body, tlv(0xC5, entry.privileges));
                if (entry.loadFileAid != null)
                    body = concat(body, tlv(0xC4, entry.loadFileAid));
                if (p1 == 0x10)
                    for (byte[] module : entry.modules)
                        body = concat(body, tlv(0x84, module));
                out.writeBytes(tlv(0xE3, body));
            }
            else
            {
                out.write(entry.aid.length);
                out.writeBytes(entry.aid);
                out.write(entry.lifeCycle);
                out.write(entry.kind == 0x20 ? 0 : entry.privileges[0]);
                if (p1 == 0x10)
                {
                    out.write(entry.modules.size());
                    for (byte[] module : entry.modules)
                    {
                        out.write(module.length);
                        out.writeBytes(module);
                    }
                }
            }
        }
        if (out.size() == 0)
            throw new CardError(0x6A88);
        return concat(out.toByteArray(), sw(0x9000));
    }

    private byte[] install(int p1, byte[] data) throws CardError
    {
        byte[][] fields = lengthValues(data, 6);
        if ((p1 & 0x02) != 0)
        {
            // for load: load file AID, security domain AID, hash, parameters, token
            if (find(fields[0]) != null)
                throw new CardError(0x6985);
            _loadFileAid = fields[0];
            _loadData = new ByteArrayOutputStream();
            _nextBlock = 0;
        }
        else if ((p1 & 0x04) != 0)
        {
            // for install: load file AID, module AID, application AID, privileges, parameters, token
            Entry loadFile = find(fields[0]);
            if (loadFile == null || loadFile.kind != 0x20)
                throw new CardError(0x6A88);
            if (find(fields[2]) != null)
                throw new CardError(0x6A80);
            boolean known = loadFile.modules.isEmpty();
            for (byte[] module : loadFile.modules)
                known |= Arrays.equals(module, fields[1]);
            if (!known)
                throw new CardError(0x6A88);
            if (loadFile.modules.isEmpty())
                loadFile.modules.add(fields[1]);
            byte[] privileges = fields[3].length == 0 ? new byte[1] : fields[3];
            Entry application = new Entry(0x40, fields[2], (p1 & 0x08) != 0 ? LC_SELECTABLE : LC_INSTALLED, privileges);
            application.loadFileAid = loadFile.aid;
            _registry.add(application);
        }
        else if ((p1 & 0x08) != 0)
        {
            // make selectable: application AID in the third field
            Entry application = find(fields[2]);
            if (application == null || application.kind != 0x40)
                throw new CardError(0x6A88);
            if (application.lifeCycle == LC_INSTALLED)
                application.lifeCycle = LC_SELECTABLE;
        }
        else if ((p1 & 0x20) != 0)
        {
            // for personalization: application AID in the third field
            Entry application = find(fields[2]);
            if (application == null)
                throw new CardError(0x6A88);
            _personalized = application;
        }
        else
        {
            throw new CardError(0x6A86);
        }
        return concat(new byte[1], sw(0x9000));
    }

    private byte[] load(int p1, int blockNumber, byte[] data) throws CardError
    {
        if (_loadData == null)
            throw new CardError(0x6985);
        if (blockNumber != (_nextBlock & 0xFF))
        {
            _loadData = null;
            throw new CardError(0x6A86);
        }
        _nextBlock++;
        _loadData.writeBytes(data);
        if ((p1 & 0x80) != 0)
        {
            Entry loadFile = new Entry(0x20, _loadFileAid, LC_LOADED, new byte[1]);
            loadFile.modules.addAll(appletAids(_loadData.toByteArray()));
            _registry.add(loadFile);
            _loadData = null;
            _loadFileAid = null;
        }
        return concat(new byte[1], sw(0x9000));
    }

    /**
     * The applet AIDs of a load file data block (C4 + length + CAP components): the Applet
     * component (tag 3) lists count, then length, AID and a two-byte install method offset each.
     */
    static List<byte[]> appletAids(byte[] block)
    {
        List<byte[]> aids = new ArrayList<byte[]>();
        int offset = 0;
        if (block.length > 0 && (block[0] & 0xFF) == 0xC4)
        {
            int length = block[1] & 0xFF;
            offset = length == 0x81 ? 3 : length == 0x82 ? 4 : 2;
        }
        while (offset + 3 <= block.length)
        {
            int tag = block[offset];
            int size = ((block[offset + 1] & 0xFF) << 8) | (block[offset + 2] & 0xFF);
            if (tag == 3 && offset + 3 + size <= block.length)
            {
                int ofs = offset + 4;
                for (int i = 0; i < (block[offset + 3] & 0xFF) && ofs < block.length; i++)
                {
                    int aidLength = block[ofs] & 0xFF;
                    aids.add(Arrays.copyOfRange(block, ofs + 1, ofs + 1 + aidLength));
                    ofs += 1 + aidLength + 2;
                }
            }
            offset += 3 + size;
        }
        return aids;
    }

    private byte[] delete(int p2, byte[] data) throws CardError
    {
        if (data.length < 2 || data[0] != 0x4F)
            throw new CardError(0x6A80);
        Entry entry = find(Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF)));
        if (entry == null)
            throw new CardError(0x6A88);
        if (entry.kind == 0x80)
            throw new CardError(0x6985);
        if (entry.kind == 0x20)
        {
            List<Entry> instances = new ArrayList<Entry>();
            for (Entry other : _registry)
                if (other.loadFileAid != null && Arrays.equals(other.loadFileAid, entry.aid))
                    instances.add(other);
            if (!instances.isEmpty() && (p2 & 0x80) == 0)
                throw new CardError(0x6985);
            _registry.removeAll(instances);
        }
        _registry.remove(entry);
        _selected.values().removeIf(selected -> !_registry.contains(selected));
        return concat(new byte[1], sw(0x9000));
    }

    /**
     * PUT KEY: P1 is the replaced key set version (0 adds one); the data is the new version, then
     * per key type, length, key value (DES keys encrypted with the session DEK), KCV length, KCV.
     * Answers the new version and the KCVs.
     */
    private byte[] putKey(int oldVersion, byte[] data) throws CardError
    {
        if (data.length < 1)
            throw new CardError(0x6700);
        int newVersion = data[0] & 0xFF;
        List<byte[]> keys = new ArrayList<byte[]>();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.write(newVersion);
        int offset = 1;
        while (offset + 2 <= data.length)
        {
            int type = data[offset] & 0xFF;
            int length = data[offset + 1] & 0xFF;
            byte[] value = Arrays.copyOfRange(data, offset + 2, offset + 2 + length);
            offset += 2 + length;
            int kcvLength = offset < data.length ? data[offset] & 0xFF : 0;
            byte[] kcv = Arrays.copyOfRange(data, offset + 1, offset + 1 + kcvLength);
            offset += 1 + kcvLength;
            if (type == 0x80)
            {
                value = cipher("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, _sessionDek, null, value);
                byte[] check = Arrays.copyOf(cipher("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, value, null, new byte[8]), 3);
                if (kcvLength > 0 && !Arrays.equals(check, kcv))
                    throw new CardError(0x6A80);
                response.writeBytes(check);
            }
            keys.add(value);
        }
        if (keys.isEmpty())
            throw new CardError(0x6A80);
        if (oldVersion != 0 && !_keySets.containsKey(oldVersion))
            throw new CardError(0x6A88);
        byte[][] keySet = keys.size() >= 3 ? keys.subList(0, 3).toArray(new byte[3][])
                : new byte[][] {keys.get(0), keys.get(0), keys.get(0)};
        if (oldVersion != 0)
            _keySets.remove(oldVersion);
        _keySets.put(newVersion, keySet);
        return concat(response.toByteArray(), sw(0x9000));
    }

    private byte[] storeData(byte[] data)
    {
        Entry target = _personalized != null ? _personalized : _registry.get(0);
        target.storedData.writeBytes(data);
        return sw(0x9000);
    }

    // ---- helpers

    private Entry find(byte[] aid)
    {
        for (Entry entry : _registry)
            if (Arrays.equals(entry.aid, aid))
                return entry;
        return null;
    }

    /** Splits a sequence of length-value fields; missing fields are empty. */
    private static byte[][] lengthValues(byte[] data, int count) throws CardError
    {
        byte[][] fields = new byte[count][];
        int offset = 0;
        for (int i = 0; i < count; i++)
        {
            int length = offset < data.length ? data[offset] & 0xFF : 0;
            if (offset + 1 + length > data.length && offset < data.length)
                throw new CardError(0x6A80);
            fields[i] = offset < data.length ? Arrays.copyOfRange(data, offset + 1, offset + 1 + length) : new byte[0];
            offset += 1 + length;
        }
        return fields;
    }

    private static byte[] deriveSessionKey(byte[] key, int constant, byte[] counter)
    {
        byte[] derivation = new byte[16];
        derivation[0] = (byte) (constant >> 8);
        derivation[1] = (byte) constant;
        derivation[2] = counter[0];
        derivation[3] = counter[1];
        return cipher("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, new byte[8], derivation);
    }

    /** ISO 9797-1 MAC algorithm 1 with 3DES and padding method 2, zero ICV. */
    static byte[] fullMac(byte[] key, byte[] data)
    {
        return fullMac(key, new byte[8], data);
    }

    /** ISO 9797-1 MAC algorithm 1 with 3DES and padding method 2. */
    protected static byte[] fullMac(byte[] key, byte[] icv, byte[] data)
    {
        byte[] encrypted = cipher("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, icv, pad(data));
        return Arrays.copyOfRange(encrypted, encrypted.length - 8, encrypted.length);
    }

    /** ISO 9797-1 MAC algorithm 3 (retail MAC), padding method 2. */
    protected static byte[] retailMac(byte[] key, byte[] icv, byte[] data)
    {
        byte[] encrypted = cipher("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), icv, pad(data));
        byte[] last = Arrays.copyOfRange(encrypted, encrypted.length - 8, encrypted.length);
        last = cipher("DES/ECB/NoPadding", Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), null, last);
        return cipher("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), null, last);
    }

    static byte[] pad(byte[] data)
    {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] removePadding(byte[] data) throws CardError
    {
        int i = data.length - 1;
        while (i >= 0 && data[i] == 0)
            i--;
        if (i < 0 || data[i] != (byte) 0x80)
            throw new CardError(0x6982);
        return Arrays.copyOf(data, i);
    }

    protected static byte[] cipher(String transformation, int mode, byte[] key, byte[] iv, byte[] data)
    {
        try
        {
            String algorithm = transformation.substring(0, transformation.indexOf('/'));
            byte[] keyBytes = key;
            if (algorithm.equals("DESede") && key.length == 16)
                keyBytes = concat(key, Arrays.copyOf(key, 8));
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec spec = new SecretKeySpec(keyBytes, algorithm);
            if (iv != null)
                cipher.init(mode, spec, new IvParameterSpec(iv));
            else
                cipher.init(mode, spec);
            return cipher.doFinal(data);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static boolean startsWith(byte[] value, byte[] prefix)
    {
        return value.length >= prefix.length && Arrays.equals(Arrays.copyOf(value, prefix.length), prefix);
    }

    static byte[] tlv(int tag, byte[] value)
    {
        return concat(new byte[] {(byte) tag}, length(value.length), value);
    }

    static byte[] tlv(int tag1, int tag2, byte[] value)
    {
        return concat(new byte[] {(byte) tag1, (byte) tag2}, length(value.length), value);
    }

    private static byte[] length(int length)
    {
        if (length < 0x80)
            return new byte[] {(byte) length};
        if (length < 0x100)
            return new byte[] {(byte) 0x81, (byte) length};
        return new byte[] {(byte) 0x82, (byte) (length >> 8), (byte) length};
    }

    static byte[] sw(int sw)
    {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    protected static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }

    public static byte[] hex(String text)
    {
        String digits = text.replaceAll("\\s", "");
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return result;
    }

    private static byte[] withTck(byte[] atr)
    {
        int tck = 0;
        for (int i = 1; i < atr.length; i++)
            tck ^= atr[i];
        return concat(atr, new byte[] {(byte) tck});
    }

    private static class CardError extends Exception
    {
        private static final long serialVersionUID = 1L;
        final int sw;

        CardError(int sw)
        {
            super(Integer.toHexString(sw));
            this.sw = sw;
        }
    }
}
