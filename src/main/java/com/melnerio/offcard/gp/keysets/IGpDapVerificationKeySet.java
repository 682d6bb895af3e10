package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.ICapFile;
import com.melnerio.offcard.util.Bytes;

import java.util.HashMap;
import java.util.Map;

/**
 * GPSoft interface for GlobalPlatform DAP verification key sets
 * 
 */
public interface IGpDapVerificationKeySet extends IGpDapBlockParameter, IGpKeySet {

   /**
    * Enumeration for the allowed algorithms.
    */
   public static class DapAlgorithm {
      /**
       * Must stay declared before the constants. Static fields initialize in text order, and each
       * constructor puts itself into this map, so a later map would still be null.
       */
      private static Map _nameMap = new HashMap();

      public static final DapAlgorithm Rsa = new DapAlgorithm("RSA");
      public static final DesDapAlgorithm DesEde = new DesDapAlgorithm("DESede");
      public static final DesDapAlgorithm DesRetail = new DesDapAlgorithm("DESretail");

      private String _name;

      /**
       * Lookup is by exact, case-sensitive name. An unknown or null name throws
       * IllegalArgumentException.
       */
      public static DapAlgorithm from(String name) {
         DapAlgorithm e = (DapAlgorithm) _nameMap.get(name);
         if (e == null) {
            throw new IllegalArgumentException("invalid algorithm name");
         }
         return e;
      }

      private DapAlgorithm(String name) {
         _name = name;
         // A repeated name would replace the earlier entry in the map.
         _nameMap.put(name, this);
      }

      public String toString() {
         return _name;
      }
   }

   /**
    * The DES variants have their own subtype so callers can tell them from RSA by type.
    */
   public static class DesDapAlgorithm extends DapAlgorithm {
      private static final long serialVersionUID = -747162495899197261L;

      private DesDapAlgorithm(String name) {
         super(name);
      }
   }

   public DapAlgorithm getDapAlgorithm();

   /**
    * Creates a DAP verification block for the specified parameters.
    * 
    * @param capFile the CAP file for which the block will be calculated
    * @param version the GP version for which the dap block should be generated
    */
   public GpDapVerificationBlock createDapBlock(ICapFile capFile, 
      GpVersion version);

   /**
    * Creates a DAP verification block for the specified parameters.
    * 
    * @param dapHashData The Dap block data. This is either be the load file checksum or the
    *        data described by the GlobalPlatform standard.
    */
   public GpDapVerificationBlock createDapBlock(Bytes dapHashData);
}
