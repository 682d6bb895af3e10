/*
 * Declares what an install-data object must offer: the DAP algorithm and key set version,
 * per-algorithm defaults for that version and for package and class AIDs, C9 data set directly or
 * reset to an algorithm's default, and a reauthenticate flag.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.keysets.IGpDapVerificationKeySet;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;

public interface ISsdInstallData {
    
    public IGpDapVerificationKeySet.DapAlgorithm getDapAlgorithm();
    
    public int getDapVerificationKeySetVersion();
    
    public int getDefaultDapVerificationKeySetVersion(IGpDapVerificationKeySet.DapAlgorithm dapAlgorithm);
    
    public Bytes getC9Data();
    
    public Aid getPackageAid(IGpDapVerificationKeySet.DapAlgorithm dapAlgorithm);
    
    public Aid getClassAid(IGpDapVerificationKeySet.DapAlgorithm dapAlgorithm);
    
    public boolean reauthenticate();
    
    public void setDefaultC9Data(IGpDapVerificationKeySet.DapAlgorithm dapAlgorithm);
    
    public void setC9Data(Bytes c9Data);

}
