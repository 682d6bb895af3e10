/*
 * Affine point doubling, addition and double-and-add scalar multiplication on curves over prime
 * fields, plus conversion between points and the X9.62 byte encoding. Infinity is
 * ECPoint.POINT_INFINITY, whose affine coordinates are null, and each arithmetic method tests for
 * those nulls before using coordinates. multiplyPoint calls doublePoint once per scalar bit and
 * addPoints for each set bit, and addPoints hands equal inputs to doublePoint.
 */
package com.melnerio.offcard.xtrex.util;

import com.melnerio.offcard.trex.core.data.Bytes;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * Point arithmetic on elliptic curves over prime fields, based on the types
 * of java.security.spec.
 * 
 * Provides doubling, adding and multiplication of points as well as
 * conversion from and to the ANSI X9.62 encoding.
 */
public final class ECMath
{
    //no instances!

    private ECMath()
    {
    }

    public static ECPoint doublePoint(final ECPoint ECPoint_p, final ECParameterSpec ecDomainParameter)
    {
        // The prime is taken by a cast, so a curve over a binary field fails here with a
        // ClassCastException.
        BigInteger p = ((ECFieldFp) ecDomainParameter.getCurve().getField()).getP();
        BigInteger a = ecDomainParameter.getCurve().getA();

        BigInteger x1 = ECPoint_p.getAffineX();
        BigInteger y1 = ECPoint_p.getAffineY();

        // works only for curves over prime fields
        if(x1 == null || y1 == null)
        {
            //means the ECPoint_p is the infinity ECPoint
            return ECPoint_p;
        }

        if(y1.equals(BigInteger.ZERO))
        {
            // the tangent is vertical
            return ECPoint.POINT_INFINITY;
        }

        // Tangent slope lambda = (3*x1^2 + a) / (2*y1) mod p, where the division is a
        // multiplication by the modular inverse of 2*y1; lambda stays unreduced because x3 and y3
        // are reduced at the end.
        BigInteger lambda = (x1.pow(2)).multiply(BigInteger.valueOf(3));
        lambda = lambda.add(a);
        lambda = lambda.multiply((y1.shiftLeft(1)).modInverse(p));
        // x3 = lambda^2 - 2*x1 and y3 = lambda*(x1 - x3) - y1, each brought into 0..p-1 by mod,
        // which unlike remainder never gives a negative value.
        BigInteger x3 = lambda.pow(2).subtract((x1.shiftLeft(1)));
        x3 = x3.mod(p);

        BigInteger y3 = (x1.subtract(x3)).multiply(lambda).subtract(y1);
        y3 = y3.mod(p);

        return new ECPoint(x3, y3);
    }

    public static ECPoint addPoints(final ECPoint ECPoint_p, final ECPoint ECPoint_q, final ECParameterSpec ecDomainParameter)
    {

        ECPoint result = null;

        // Equal points need the tangent formula because the chord slope would divide by zero;
        // infinity plus infinity also lands here and comes back unchanged.
        if(ECPoint_p.equals(ECPoint_q))
        {
            result = doublePoint(ECPoint_p, ecDomainParameter);
        }

        else
        {
            BigInteger p = ((ECFieldFp) ecDomainParameter.getCurve().getField()).getP();

            BigInteger x1 = ECPoint_p.getAffineX();
            BigInteger y1 = ECPoint_p.getAffineY();

            BigInteger x2 = ECPoint_q.getAffineX();
            BigInteger y2 = ECPoint_q.getAffineY();

            // works only for curves over prime fields
            if(x2 == null || y2 == null)
            {
                //means the ECPoint_q is the infinity ECPoint
                return ECPoint_p;
            }
            else
            {
                if(x1 == null || y1 == null)
                {
                    //means the ECPoint_p is the infinity ECPoint
                    return ECPoint_q;
                }

            }

            // The points differ but share x, so Q is the negation of P and their sum is infinity.
            if(x1.equals(x2))
            {
                  return ECPoint.POINT_INFINITY;
            }
            else
            {

                //Finally, the conventional addition
                BigInteger lambda;
                // Chord slope lambda = (y2 - y1) / (x2 - x1) mod p, formed with the inverse of the
                // x difference.
                lambda = (x2.subtract(x1)).modInverse(p);
                lambda = lambda.multiply(y2.subtract(y1));

                BigInteger x3, y3;
                x3 = lambda.pow(2).subtract(x1.add(x2));
                x3 = x3.mod(p);

                y3 = (x1.subtract(x3)).multiply(lambda).subtract(y1);
                y3 = y3.mod(p);

                result = new ECPoint(x3, y3);
            }

        }

        return result;
    }

    /**
     * Scans the scalar from its top bit down, doubling the running point each step and adding P on
     * a set bit. For b = 5 (binary 101), q becomes P, 2P, 4P, then 5P; b = 0 skips the loop and
     * gives infinity.
     */
    public static ECPoint multiplyPoint(final ECPoint ECPoint_p, final BigInteger b, final ECParameterSpec ecDomainParameter)
    {
        ECPoint q = ECPoint.POINT_INFINITY;

        for(int i = b.bitLength() - 1; i >= 0; i--)
        {
            q = doublePoint(q, ecDomainParameter);

            if(b.testBit(i))
            {
                q = addPoints(q, ECPoint_p, ecDomainParameter);
            }
        }
        return q;
    }

    public static byte[] ecPoint2ANSIx962Uncompressed(final ECPoint ecPoint, final ECParameterSpec ecParaSpec)
    {
        Bytes ansix962res = null;
        // Coordinate length is the field size rounded up to whole bytes: a 256-bit field gives
        // (256+7)/8 = 32, so the result has 1 + 32 + 32 = 65 bytes.
        int byteCnt = (ecParaSpec.getCurve().getField().getFieldSize()+7) / 8 ;

        ansix962res = new Bytes();
        ansix962res.append( new byte[] {0x04} );
        ansix962res.append( ByteArrayUtils.resizeAndPadLeft(
                ByteArrayUtils.encodeBigIntegerUnsigned(ecPoint.getAffineX()), byteCnt ) );
        ansix962res.append( ByteArrayUtils.resizeAndPadLeft(
                ByteArrayUtils.encodeBigIntegerUnsigned(ecPoint.getAffineY()), byteCnt ) );

        return ansix962res.toByteArray();
    }

    /**
     * Dispatches on the leading format byte, so an empty array fails with
     * ArrayIndexOutOfBoundsException. Only 0x00 and 0x04 are decoded, and every other tag throws.
     */
    public static ECPoint ansiX962encodedToECPoint( final byte[] ansix962encoded )
    {
        switch( ansix962encoded[0] )
        {
            case 0x00: // infinity
                return ECPoint.POINT_INFINITY;
            case 0x04:
            {
                // Drops the format byte; x is read as an unsigned number from the first half of
                // the remaining bytes.
                final Bytes buf = new Bytes( ansix962encoded, 1, ansix962encoded.length - 1 );
                return new ECPoint(
                    new BigInteger( 1, buf.extractRange( 0, buf.getLength() / 2 ).toByteArray() ),
                    new BigInteger( 1, buf.extractRange( 0, buf.getLength() ).toByteArray() ));
            }
            case 0x02:
            case 0x03:
                throw new UnsupportedOperationException( "Point compression is not supported" );
            default:
                throw new IllegalArgumentException( "Invalid point encoding" );
        }
    }
}
