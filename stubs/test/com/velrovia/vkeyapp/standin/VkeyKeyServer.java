// Stand-in for the car-key server: an HTTP server on 127.0.0.1 serving the 16 /v2 endpoints the SDK calls, each answer computed from the request and the server's state.
package com.velrovia.vkeyapp.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class VkeyKeyServer {

    /** a registered device (one CYWALL id) */
    static final class Device {
        String cywallId;
        String jwt;
        String userToken;
        PublicKey publicKey;
        JSONObject equipment;
    }

    /** one key request, from the CSR on to download, activation, revoke or return */
    public static final class KeyRequest {
        public String reqId;
        public String holder;
        public int keyType;
        public String vin;
        public int authType;
        public int limitCounts;
        public long start;
        public long stop;
        public String signerId;
        public String userToken;
        public String phone;
        public String state;
        public String sn;
        public byte[] discval;
        public String validType;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, KeyRequest> requests = new LinkedHashMap<>();
    private final Map<String, String> carMacs = new HashMap<>();
    private final Map<String, String> forcedCodes = new HashMap<>();
    private boolean badSignature;
    private HttpServer server;

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v2/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** a car this server issues keys for */
    public synchronized void addCar(String vin, String mac) {
        carMacs.put(vin, mac);
    }

    /** the next answer of this path carries this code (a server-side error or lock) */
    public synchronized void failNext(String path, String code) {
        forcedCodes.put(path, code);
    }

    /** the next answer carries a signature header that does not match its body */
    public synchronized void signNextWrongly() {
        badSignature = true;
    }

    public synchronized KeyRequest request(String reqId) {
        return requests.get(reqId);
    }

    public synchronized List<KeyRequest> requests() {
        return new ArrayList<>(requests.values());
    }

    /** the host's user token a device registered with */
    public synchronized String userToken(String cywallId) {
        return devices.containsKey(cywallId) ? devices.get(cywallId).userToken : null;
    }

    public synchronized JSONObject equipment(String cywallId) {
        return devices.containsKey(cywallId) ? devices.get(cywallId).equipment : null;
    }

    /** another user asks the owner of this car for a shared key (the owner approves it later) */
    public synchronized String requestShare(String vin, String userToken, String phone, long start, long stop) {
        KeyRequest request = new KeyRequest();
        request.reqId = newId();
        request.holder = "other-user";
        request.keyType = 2;
        request.vin = vin;
        request.authType = 15;
        request.start = start;
        request.stop = stop;
        request.signerId = "other-user";
        request.userToken = userToken;
        request.phone = phone;
        request.state = "REQUESTED";
        request.validType = "SMS";
        requests.put(request.reqId, request);
        return request.reqId;
    }

    /** the holder of a shared key (another user's phone) downloads it; returns its serial number */
    public synchronized String holderDownloads(String reqId) {
        KeyRequest key = requests.get(reqId);
        key.sn = hex(randomBytes(8));
        key.discval = randomBytes(16);
        key.state = "DOWNLOADED";
        return key.sn;
    }

    /** the car's operator revokes a key; its holder learns it from /reqVkUpdate */
    public synchronized void revoke(String reqId) {
        requests.get(reqId).state = "REVOKED";
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        String signature;
        synchronized (this) {
            String path = exchange.getRequestURI().getPath().substring("/v2".length());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String bodySignature = exchange.getRequestHeaders().getFirst("signature");
            JSONObject answer;
            try {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (!hex(sha256(body)).equalsIgnoreCase(bodySignature)) {
                    status = 400;
                    answer = new JSONObject().put("code", "400").put("msg", "request signature does not match");
                } else if (!path.equals("/registerSdk") && !path.equals("/reqRevokeBat") && !tokenValid(exchange, request)) {
                    status = 401;
                    answer = new JSONObject().put("code", "401").put("msg", "token invalid");
                } else if (forcedCodes.containsKey(path)) {
                    answer = code(forcedCodes.remove(path), "forced answer");
                } else {
                    answer = answer(path, request);
                }
            } catch (Exception e) {
                status = 500;
                answer = new JSONObject();
                try {
                    answer.put("code", "500").put("msg", String.valueOf(e));
                } catch (Exception ignored) {
                    // put on a fresh object with string values does not fail
                }
            }
            reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            signature = hex(sha256(badSignature ? new byte[]{0} : reply));
            badSignature = false;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("signature", signature);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private boolean tokenValid(HttpExchange exchange, JSONObject request) {
        Device device = devices.get(request.optString("cywallid"));
        return device != null && device.jwt.equals(exchange.getRequestHeaders().getFirst("token"));
    }

    private JSONObject answer(String path, JSONObject request) throws Exception {
        String cywallId = request.optString("cywallid");
        switch (path) {
            case "/reqRevokeBat":
                return devices.remove(cywallId) != null ? code("0", "revoked") : code("10158", "cywall id not registered");
            case "/registerSdk":
                return registerSdk(request);
            case "/vkeyEquipmentInformation":
                devices.get(cywallId).equipment = request;
                return code("0", "saved");
            case "/reqVkey":
                return reqVkey(cywallId, request.getString("csr"));
            case "/reqVkUpdate":
                return reqVkUpdate(cywallId);
            case "/getApproveReqs":
                return getApproveReqs(cywallId, request.getJSONArray("reqids"));
            case "/doApproveReq":
                return doApproveReq(cywallId, request.getString("reqid"), request.getJSONObject("approveData"));
            case "/getNotDownloadVkeyInfo":
                return vkeyInfos(cywallId, request.getJSONArray("downloadIds"), false);
            case "/getSharedVkeyDetail":
                return vkeyInfos(cywallId, request.getJSONArray("sharedIds"), true);
            case "/reqVkDownload":
                return download(cywallId, requests.get(request.getString("reqid")), false);
            case "/reqVkDownloadByToken":
                return download(cywallId, byToken(cywallId, request.getString("token")), true);
            case "/getSharedVkeyIds":
                JSONArray shared = new JSONArray();
                for (KeyRequest key : requests.values()) {
                    if (key.keyType != 1 && isOwner(cywallId, key.vin) && !key.state.equals("REQUESTED") && !key.state.equals("REFUSED")) {
                        shared.put(key.reqId);
                    }
                }
                return code("0", "").put("sharedIds", shared);
            case "/reqVkeyRevoke":
                return markBySn(request.getJSONArray("sns"), "REVOKED", cywallId, true);
            case "/ackVkeyRevoke":
                return markBySn(request.getJSONArray("sns"), "REVOKE_ACKED", cywallId, false);
            case "/ackVkeyReturn":
                return markBySn(request.getJSONArray("sns"), "RETURNED", cywallId, false);
            case "/ackU2fValid":
                KeyRequest key = bySn(request.getString("sn"));
                if (key == null || !cywallId.equals(key.holder)) {
                    return code("10141", "no such key");
                }
                key.state = "ACTIVATED";
                return code("0", "activated");
            default:
                return code("404", "unknown path " + path);
        }
    }

    private JSONObject registerSdk(JSONObject request) throws Exception {
        Device device = new Device();
        device.cywallId = request.getString("cywallid");
        device.userToken = request.getString("token");
        device.jwt = "jwt." + newId();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        KeyPair keyPair = generator.generateKeyPair();
        device.publicKey = keyPair.getPublic();
        devices.put(device.cywallId, device);
        byte[] wrapKey = randomBytes(16);
        Cipher cipher = Cipher.getInstance("AES/KWP/NoPadding");
        cipher.init(Cipher.WRAP_MODE, new SecretKeySpec(wrapKey, "AES"));
        byte[] wrapped = cipher.wrap(keyPair.getPrivate());
        return code("0", "registered").put("token", device.jwt).put("wrapkey", hex(wrapKey)).put("privkey", hex(wrapped))
                .put("cert", hex(keyPair.getPublic().getEncoded())).put("restoreVkeyStatus", 0);
    }

    /** checks the CSR (7F20) signature with the device's key and records the request */
    private JSONObject reqVkey(String cywallId, String csrHex) throws GeneralSecurityException {
        byte[] csr = Tlv.value(unhex(csrHex), 0x7F20);
        Map<Integer, byte[]> tlvs = new HashMap<>();
        int signedLength = Tlv.parse(csr, tlvs, 0x5F37);
        Device device = devices.get(cywallId);
        PublicKey csrKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(tlvs.get(0x8D)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(device.publicKey);
        verifier.update(csr, 0, signedLength);
        if (!csrKey.equals(device.publicKey) || !verifier.verify(tlvs.get(0x5F37))) {
            return code("10110", "csr signature invalid");
        }
        KeyRequest request = new KeyRequest();
        request.reqId = newId();
        request.holder = cywallId;
        request.keyType = tlvs.get(0x82)[0];
        request.vin = new String(tlvs.get(0x83), StandardCharsets.UTF_8);
        request.authType = new BigInteger(1, tlvs.get(0x84)).intValue();
        request.limitCounts = new BigInteger(1, tlvs.get(0x87)).intValue();
        request.start = ByteBuffer.wrap(tlvs.get(0x85)).getInt() & 0xFFFFFFFFL;
        request.stop = ByteBuffer.wrap(tlvs.get(0x86)).getInt() & 0xFFFFFFFFL;
        request.signerId = new String(tlvs.get(0x88), StandardCharsets.UTF_8);
        request.userToken = new String(tlvs.get(0x89), StandardCharsets.UTF_8);
        request.phone = new String(tlvs.get(0x8A), StandardCharsets.UTF_8);
        if (!carMacs.containsKey(request.vin)) {
            return code("10130", "unknown car " + request.vin);
        }
        boolean owner = request.keyType == 1;
        request.state = owner ? "APPROVED" : "REQUESTED";
        request.validType = owner ? "U2F" : "SMS";
        requests.put(request.reqId, request);
        return code(owner ? "100" : "101", "accepted").put("reqId", request.reqId).put("validType", request.validType);
    }

    private JSONObject reqVkUpdate(String cywallId) {
        JSONArray download = new JSONArray();
        JSONArray approve = new JSONArray();
        JSONArray revoke = new JSONArray();
        for (KeyRequest key : requests.values()) {
            if (cywallId.equals(key.holder) && key.state.equals("APPROVED")) {
                download.put(key.reqId);
            } else if (cywallId.equals(key.holder) && key.state.equals("REVOKED")) {
                revoke.put(key.reqId);
            } else if (key.state.equals("REQUESTED") && isOwner(cywallId, key.vin)) {
                approve.put(key.reqId);
            }
        }
        return code("0", "").put("downloadIds", download).put("approveIds", approve).put("revokeIds", revoke);
    }

    private JSONObject getApproveReqs(String cywallId, JSONArray reqIds) {
        JSONArray items = new JSONArray();
        for (int i = 0; i < reqIds.length(); i++) {
            KeyRequest key = requests.get(reqIds.optString(i));
            if (key != null && key.state.equals("REQUESTED") && isOwner(cywallId, key.vin)) {
                items.put(new JSONObject().put("id", key.reqId).put("vKeyInfo", vkeyInfo(key)));
            }
        }
        return code("0", "").put("needApproveItems", items);
    }

    private JSONObject doApproveReq(String cywallId, String reqId, JSONObject approveData) {
        KeyRequest key = requests.get(reqId);
        if (key == null || !key.state.equals("REQUESTED") || !isOwner(cywallId, key.vin)) {
            return code("10120", "no request to approve");
        }
        if (!"1".equals(approveData.optString("approveType"))) {
            key.state = "REFUSED";
            return code("0", "refused");
        }
        key.authType = Integer.parseInt(approveData.optString("authType", String.valueOf(key.authType)));
        key.start = Long.parseLong(approveData.optString("effectiveTime", String.valueOf(key.start)));
        key.stop = Long.parseLong(approveData.optString("expireTime", String.valueOf(key.stop)));
        key.limitCounts = Integer.parseInt(approveData.optString("limitCounts", String.valueOf(key.limitCounts)));
        key.state = "APPROVED";
        return code("0", "approved");
    }

    private JSONObject vkeyInfos(String cywallId, JSONArray ids, boolean shared) {
        JSONArray infos = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            KeyRequest key = requests.get(ids.optString(i));
            if (key != null && (shared ? isOwner(cywallId, key.vin) : cywallId.equals(key.holder))) {
                infos.put(vkeyInfo(key));
            }
        }
        return code("0", "").put("vkeyInfos", infos);
    }

    private JSONObject vkeyInfo(KeyRequest key) {
        return new JSONObject().put("certId", key.reqId).put("keyType", String.valueOf(key.keyType)).put("vin", key.vin)
                .put("authType", String.valueOf(key.authType)).put("limitType", key.limitCounts == 0 ? "0" : "1")
                .put("limitCounts", String.valueOf(key.limitCounts)).put("timeStart", String.valueOf(key.start))
                .put("timeStop", String.valueOf(key.stop)).put("signerId", key.signerId).put("userToken", key.userToken)
                .put("phone", key.phone);
    }

    /** issues the key: a certificate (7F21) built from the request, and Kcom derived from the car's root key */
    private JSONObject download(String cywallId, KeyRequest key, boolean byToken) {
        if (key == null || !cywallId.equals(key.holder)) {
            return code("10120", "no such key request");
        }
        if (key.state.equals("REVOKED") || key.state.equals("REVOKE_ACKED")) {
            return code("10141", "key revoked");
        }
        if (key.state.equals("REQUESTED") || key.state.equals("REFUSED")) {
            return code("10120", "key not approved");
        }
        if (!byToken && key.sn != null) {
            return code("10154", "key already downloaded");
        }
        if (key.sn == null) {
            key.sn = hex(randomBytes(8));
            key.discval = randomBytes(16);
            key.state = "DOWNLOADED";
        }
        byte[] vkProp = Tlv.concat(Tlv.encode(0x82, new byte[]{(byte) key.keyType}), Tlv.encode(0x83, key.vin.getBytes(StandardCharsets.UTF_8)),
                Tlv.encode(0x84, ByteBuffer.allocate(4).putInt(key.authType).array()),
                Tlv.encode(0x87, ByteBuffer.allocate(4).putInt(key.limitCounts).array()));
        byte[] cert = Tlv.encode(0x7F21, Tlv.concat(Tlv.encode(0x93, unhex(key.sn)), Tlv.encode(0x42, new byte[]{0x56, 0x4B, 0x43, 0x41}),
                Tlv.encode(0x5F25, ByteBuffer.allocate(4).putInt((int) key.start).array()),
                Tlv.encode(0x5F24, ByteBuffer.allocate(4).putInt((int) key.stop).array()),
                Tlv.encode(0x73, Tlv.encode(0xE1, vkProp))));
        int rootKeyIndex = 1;
        String carId = hex(key.vin.getBytes(StandardCharsets.UTF_8));
        JSONObject attach = new JSONObject().put("name", "car " + key.vin).put("carlicense", "L-" + key.vin.substring(key.vin.length() - 4))
                .put("carid", carId).put("phone", key.phone).put("mac", carMacs.get(key.vin)).put("pin", "0000").put("vin", key.vin);
        return code("0", "downloaded").put("cert", hex(cert)).put("kcom", hex(VirtualCar.kcom(rootKeyIndex, key.discval)))
                .put("krindex", String.valueOf(rootKeyIndex)).put("discval", hex(key.discval)).put("userid", key.userToken)
                .put("svcuuid", UUID.nameUUIDFromBytes(("service " + key.vin).getBytes(StandardCharsets.UTF_8)).toString())
                .put("writeuuid", UUID.nameUUIDFromBytes(("write " + key.vin).getBytes(StandardCharsets.UTF_8)).toString())
                .put("indicateuuid", UUID.nameUUIDFromBytes(("indicate " + key.vin).getBytes(StandardCharsets.UTF_8)).toString())
                .put("validType", key.validType).put("attachData", attach);
    }

    private KeyRequest byToken(String cywallId, String token) {
        KeyRequest found = null;
        for (KeyRequest key : requests.values()) {
            if (cywallId.equals(key.holder) && token.equals(key.userToken)) {
                found = key;
            }
        }
        return found;
    }

    private JSONObject markBySn(JSONArray sns, String state, String cywallId, boolean byOwner) {
        for (int i = 0; i < sns.length(); i++) {
            KeyRequest key = bySn(sns.optString(i));
            if (key == null || !(byOwner ? isOwner(cywallId, key.vin) : cywallId.equals(key.holder))) {
                return code("10141", "no such key " + sns.optString(i));
            }
        }
        for (int i = 0; i < sns.length(); i++) {
            bySn(sns.optString(i)).state = state;
        }
        return code("0", state.toLowerCase());
    }

    private KeyRequest bySn(String sn) {
        for (KeyRequest key : requests.values()) {
            if (sn.equalsIgnoreCase(key.sn)) {
                return key;
            }
        }
        return null;
    }

    /** the owner of a car holds a downloaded owner key for it */
    private boolean isOwner(String cywallId, String vin) {
        for (KeyRequest key : requests.values()) {
            if (key.keyType == 1 && vin.equals(key.vin) && cywallId.equals(key.holder) && key.sn != null
                    && !key.state.startsWith("REVOKE") && !key.state.equals("RETURNED")) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject code(String code, String msg) {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private String newId() {
        return hex(randomBytes(8));
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    static byte[] unhex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
