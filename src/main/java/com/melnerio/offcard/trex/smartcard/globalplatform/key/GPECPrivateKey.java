/*
 * Represents an EC private scalar tied to a GPECParameterSpec and lists it as GlobalPlatform key
 * components. The scalar comes first, sized to the field and flagged for encryption. It is
 * followed either by the parameter reference alone or by the curve parameters taken from the spec,
 * as includeCurveParameters chooses (false unless set).
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECPrivateKeySpec;
import java.util.ArrayList;

@SuppressFBWarnings(value = "SE_NO_SUITABLE_CONSTRUCTOR", justification = "instances of this class are not meant to be serialized")
public class GPECPrivateKey extends ECPrivateKeySpec implements GPKey, ECPrivateKey {

	private static final long serialVersionUID = 3498586555385675668L;
	private boolean includeCurveParameters;

	public GPECPrivateKey(BigInteger d, GPECParameterSpec params) {
		super(d, params);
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
		// The cast holds because the only constructor accepts a GPECParameterSpec.
		GPECParameterSpec params = (GPECParameterSpec) this.getParams();
		ArrayList<GPKeyComponent> componentList = new ArrayList<>();
		componentList.add(new GPKeyComponent((byte) 0xB1,
				ByteArrayUtils.resizeAndPadLeft(ByteArrayUtils.encodeBigIntegerUnsigned(getS()),
						params.getFieldSizeInBytes()), true));

		GPKeyComponent[] paramComponents = params.getGPComponents();
		// Index 0 of the spec's components is the reference and indices 1 on are the curve values,
		// so the result has two entries, or seven or eight depending on the spec's
		// includeCofactor.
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
