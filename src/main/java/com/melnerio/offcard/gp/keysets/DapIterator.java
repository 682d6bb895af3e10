package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A null argument gives an empty iterator. An array is kept by reference, so later changes to it
 * are seen here.
 */
public class DapIterator implements Iterator
{
  private IGpDapBlockParameter[] _dapParameters;
  private int _iteratorIndex = 0;

  /**
   * 
   * @param dapParameters
   *          A single instance of IGpDapBlockParameter or a array of
   *          IGpDapBlockParameter[]
   */
  public DapIterator(Object dapParameters)
  {
    if (dapParameters == null)
      _dapParameters = new IGpDapBlockParameter[0];
    else if (dapParameters instanceof IGpDapBlockParameter)
      _dapParameters = new IGpDapBlockParameter[] { (IGpDapBlockParameter) dapParameters };
    else if (dapParameters instanceof IGpDapBlockParameter[])
      _dapParameters = (IGpDapBlockParameter[]) dapParameters;
    else
      throw new IllegalArgumentException("illegal dap block parameters");
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.Iterator#hasNext()
   */
  public boolean hasNext()
  {
    if (_iteratorIndex < _dapParameters.length) return true;
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.Iterator#next()
   */
  public Object next()
  {
    // Past the end, next throws instead of reading beyond the array.
    if (_iteratorIndex == _dapParameters.length) throw new NoSuchElementException();
    return _dapParameters[_iteratorIndex++];
  }
  
  /**
   * Calculates the next Dap Block.
   * @param confirmationData
   *          data a DAP verification key set signs
   * @return the next Dap Block
   */
  public Bytes nextDapBlock(Bytes confirmationData) {
    // This always advances the iterator, even when the element is rejected. A ready block is
    // returned as is and confirmationData is ignored; a key set signs it. A null element throws
    // InvalidDataException.
    IGpDapBlockParameter p = (IGpDapBlockParameter)next();
    if (p instanceof GpDapVerificationBlock) {
      return ((GpDapVerificationBlock)p).toBytes();
    } else if (p instanceof IGpDapVerificationKeySet) {
      return ((IGpDapVerificationKeySet)p).createDapBlock(confirmationData).toBytes();
    } else {
      throw new InvalidDataException("unsupported dap block parameter");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.Iterator#remove()
   */
  public void remove()
  {
    throw new UnsupportedOperationException();
  }

}
