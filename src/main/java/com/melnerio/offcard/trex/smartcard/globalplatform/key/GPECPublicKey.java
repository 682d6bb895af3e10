/*
 * Represents an EC public point tied to a GPECParameterSpec and lists it as GlobalPlatform key
 * components. The point is encoded by ECMath as an uncompressed X9.62 point and, unlike the
 * private scalar, is not flagged for encryption. After it come either the parameter reference or
 * the curve parameters, as includeCurveParameters chooses.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import com.melnerio.offcard.xtrex.util.ECMath;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;

@SuppressFBWarnings(value = "SE_NO_SUITABLE_CONSTRUCTOR", justification = "instances of this class are not meant to be serialized")
public class GPECPublicKey extends ECPublicKeySpec implements GPKey, ECPublicKey {

	private static final long serialVersionUID = 3498586555385675668L;
	private boolean includeCurveParameters;

	public GPECPublicKey(ECPoint w, GPECParameterSpec params) {
		super(w, params);
	}

	@Override
	public String getAlgorithm() {
		return "EC";
	}

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public byte[] getEncoded() {
		return new byte[0];
	}

	@Override
	public GPKeyComponent[] getGPComponents() {

		GPECParameterSpec params = (GPECParameterSpec) getParams();
		ArrayList<GPKeyComponent> componentList = new ArrayList<>();

		componentList.add(new GPKeyComponent((byte) 0xB0,
				ECMath.ecPoint2ANSIx962Uncompressed(getW(), params), false));

		GPKeyComponent[] paramComponents = params.getGPComponents();
		// Defaults to false, giving the point plus the reference; when true the reference is
		// dropped and the six or seven curve components follow the point.
		if (!includeCurveParameters) {
			componentList.add(paramComponents[0]);
		} else {
			for (int i = 1; i < paramComponents.length; i++) {
				componentList.add(paramComponents[i]);
			}
		}
		return componentList.toArray(new GPKeyComponent[componentList.size()]);
	}

	@Override
	public byte[] getKeyCheckValue() {
		return new byte[0];
	}


	public boolean getIncludeCurveParameters() {
		return includeCurveParameters;
	}

	public void setIncludeCurveParameters(boolean includeCurveParameters) {
		this.includeCurveParameters = includeCurveParameters;
	}
}
