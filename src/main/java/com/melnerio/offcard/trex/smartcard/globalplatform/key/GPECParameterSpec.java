/*
 * Holds elliptic-curve domain parameters plus a key parameter reference, and turns them into the
 * GlobalPlatform components that the EC key classes reuse. getGPComponents puts the reference at
 * index 0 and the prime-field values after it. GPECPrivateKey and GPECPublicKey take either index
 * 0 alone or indices 1 onward from that array. The includeCofactor flag decides whether the
 * cofactor is appended, and every key built on the same instance sees a change to it.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.ECMath;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

@SuppressFBWarnings(value = "SE_NO_SUITABLE_CONSTRUCTOR", justification = "instances of this class are not meant to be serialized")
public class GPECParameterSpec extends ECParameterSpec implements GPKey {

	private static final long serialVersionUID = 415662148253204419L;
	/**
	 * Copied in the constructor and sent unchanged as component 0, without any resizing.
	 */
	private byte[] keyParameterReference;
	private boolean includeCofactor;

	public GPECParameterSpec(byte[] keyParameterReference, EllipticCurve curve, ECPoint g, BigInteger n, int h) {
		super(curve, g, n, h);
		this.keyParameterReference = Arrays.copyOf(keyParameterReference, keyParameterReference.length);
		includeCofactor = true;
	}

	@Override
	public String getAlgorithm() {
		return "EC";
	}

	@Override
	public String getFormat() {
		return "None";
	}

	@Override
	public byte[] getEncoded() {
		return new byte[0];
	}

	public int getFieldSizeInBytes() {
		// Rounds the field size up to whole bytes, e.g. 256 bits gives (256 + 7) / 8 = 32 and 521
		// bits gives 66.
		return (getCurve().getField().getFieldSize() + 7) / 8;
	}

	@Override
	public GPKeyComponent[] getGPComponents() {

		// Seven slots with the cofactor and six without; each slot is filled before returning, and
		// no component here is flagged for encryption.
		GPKeyComponent[] components = new GPKeyComponent[includeCofactor ? 7 : 6];

		components[0] = new GPKeyComponent((byte) 0xF0, keyParameterReference, false);
		ECField field = getCurve().getField();
		if (field instanceof ECFieldFp) {
			components[1] = new GPKeyComponent((byte) 0xB2,
					ByteArrayUtils.encodeBigIntegerUnsigned(((ECFieldFp) field).getP()), false);
			components[2] = new GPKeyComponent((byte) 0xB3,
					ByteArrayUtils.resizeAndPadLeft(ByteArrayUtils.encodeBigIntegerUnsigned(getCurve().getA()),
							getFieldSizeInBytes()), false);
			// A, B and the order are all resized with getFieldSizeInBytes(), so they share one
			// length, while p is left at its own encoded length.
			components[3] = new GPKeyComponent((byte) 0xB4,
					ByteArrayUtils.resizeAndPadLeft(ByteArrayUtils.encodeBigIntegerUnsigned(getCurve().getB()),
							getFieldSizeInBytes()), false);
			components[4] = new GPKeyComponent((byte) 0xB5,
					ECMath.ecPoint2ANSIx962Uncompressed(getGenerator(), this), false);

			components[5] = new GPKeyComponent((byte) 0xB6,
					ByteArrayUtils.resizeAndPadLeft(ByteArrayUtils.encodeBigIntegerUnsigned(getOrder()),
							getFieldSizeInBytes()), false);

			if (includeCofactor) {
				// The cofactor goes out as a single byte holding the low eight bits of the int.
				components[6] = new GPKeyComponent((byte) 0xB7,
						new byte[]{(byte) getCofactor()}, false);
			}

		} else {
			throw new IllegalStateException("PUT KEY is only defined for Prime Curves");
		}
		return components;
	}

	public boolean getIncludeCofactor() {
		return includeCofactor;
	}

	public void setIncludeCofactor(boolean includeCofactor) {
		this.includeCofactor = includeCofactor;
	}

	@Override
	public byte[] getKeyCheckValue() {
		return new byte[0];
	}
}
