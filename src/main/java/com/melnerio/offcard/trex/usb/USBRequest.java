/*
 * Holds one USB control setup request as a 10-byte SCData buffer that starts zero-filled.
 * bmRequestType is at byte 0 and bRequest at byte 1; the two-byte fields wValue, wIndex and
 * wLength sit at bytes 2, 4 and 6, each stored low byte first. Setters write single bytes at these
 * offsets, and getters read them back, returning the two-byte fields as two-element arrays. Bytes
 * 8 and 9 are never written by any setter, yet the length, byte array and string forms all include
 * them.
 */
package com.melnerio.offcard.trex.usb;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.core.data.DataUnit;

    public class USBRequest extends DataUnit {

        /**
         * These are bRequest codes for the standard requests; the factory writes them into byte 1.
         */
        public static final int REQUEST_GET_STATUS = 0x00;

        public static final int REQUEST_CLEAR_FEATURE = 0x1;

        public static final int REQUEST_SET_FEATURE = 0x3;

        public static final int REQUEST_SET_ADDRESS = 0x5;

        public static final int REQUEST_GET_DESCRIPTOR = 0x6;

        public static final int REQUEST_SET_DESCRIPTOR = 0x7;

        public static final int REQUEST_GET_CONFIGURATION = 0x8;

        public static final int REQUEST_SET_CONFIGURATION = 0x9;

        public static final int REQUEST_GET_INTERFACE = 0x0a;

        public static final int REQUEST_SET_INTERFACE = 0x0b;

        public static final int REQUEST_SYNCH_FRAME = 0x0c;

        /**
         * These are descriptor types; GET_DESCRIPTOR requests put them in the high byte of wValue.
         */
        public static final int DESCRIPTOR_DEVICE = 0x01;

        public static final int DESCRIPTOR_CONFIGURATION = 0x02;

        public static final int DESCRIPTOR_STRING = 0x03;

        public static final int DESCRIPTOR_INTERFACE = 0x04;

        public static final int DESCRIPTOR_ENDPOINT = 0x05;

        public static final int DESCRIPTOR_DEVICE_QUALIFIER = 0x06;

        public static final int DESCRIPTOR_OTHERSPEED = 0x07;

        public static final int DESCRIPTOR_INTERFACE_POWER = 0x08;

        /**
         * The leading zero after 0x does not change the value; this is 0x29.
         */
        public static final int DESCRIPTOR_HUB = 0x029;

        public static final int CONFIG_DESC_STANDARD = 0x01;

        public static final int CONFIG_DESC_FULL = 0x02;

        public static final int CONFIG_DESC_OTHER_STANDARD = 0x03;

        public static final int CONFIG_DESC_OTHER_FULL = 0x04;

        public static final int ENDPOINT_TRANSFER_CONTROL = 0x00;

        public static final int ENDPOINT_TRANSFER_ISOCHRON = 0x01;

        public static final int ENDPOINT_TRANSFER_BULK = 0x02;

        public static final int ENDPOINT_TRANSFER_INT = 0x03;

        /**
         * These are bmRequestType values passed to getStatusRequest; the factory uses STATUS_HUB
         * and STATUS_PORT for its hub and port status requests.
         */
        public static final int STATUS_DEVICE = 0x80;

        public static final int STATUS_INTERFACE = 0x81;

        public static final int STATUS_ENDPOINT = 0x82;

        public static final int STATUS_HUB = 0xA0;

        public static final int STATUS_PORT = 0xA3;

        /**
         * These are feature selectors placed in wValue, and featureRequest picks bmRequestType and
         * wIndex from them. FEATURE_ENDPOINT_HALT is 0, so a zero selector means endpoint halt.
         */
        public static final int FEATURE_DEVICE_REMOTE_WAKEUP = 0x01;

        public static final int FEATURE_ENDPOINT_HALT = 0x00;

        public static final int FEATURE_DEVICE_TEST_MODE = 0x02;

        /**
         * The buffer is two bytes longer than the eight setup bytes the offsets below cover.
         */
        private static final int USBRequestSize = 10;

        protected SCData data = null;

        /**
         * These are byte offsets into data; each two-byte field uses its offset and offset + 1.
         */
        short bmRequestTypeOffset = 0;

        short bRequestOffset = 1;

        short wValueOffset = 2;

        short wIndexOffset = 4;

        short wLengthOffset = 6;

        protected USBRequest()
        {
            // prepare the data field in correct size
            data = new SCData();
            data.setSize(USBRequestSize);
            // Every byte is zeroed explicitly, so the buffer starts at zero whatever setSize
            // leaves there.
            for (int i = 0; i < USBRequestSize; i++)
                data.setByte(i, 0);
        }

        /*
         * (non-Javadoc)
         * @see com.melnerio.offcard.trex.core.data.DataUnit#getLength()
         */
        @Override
        public int getLength()
        {
            // Reports the whole buffer size, which is 10 for a buffer built by the constructor,
            // rather than the eight setup bytes.
            return getSCData().size();
        }

        /*
         * (non-Javadoc)
         * @see com.melnerio.offcard.trex.core.data.DataUnit#toByteArray()
         */
        @Override
        public byte[] toByteArray()
        {

            return getSCData().toByteArray();
        }

        /**
         * @return the bmRequestType
         */
        public int getBmRequestType()
        {
            return data.getByte(bmRequestTypeOffset);
        }

        /**
         * @param bmRequestType
         * the bmRequestType to set
         */
        public void setBmRequestType(int bmRequestType)
        {
            data.setByte(bmRequestTypeOffset, bmRequestType);
        }

        /**
         * @return the bRequest
         */
        public short getBRequest()
        {

            return data.getByte(bRequestOffset);
        }

        /**
         * @param bRequest
         * the bRequest to set
         */
        public void setBRequest(int bRequest)
        {
            data.setByte(bRequestOffset, bRequest);
        }

        /**
         * @return the wIndex
         */
        public short[] getWIndex()
        {
            // Element 0 holds the low byte and element 1 the high byte, matching the order the
            // factory writes.
            short[] wIndex = new short[2];

            wIndex[0] = data.getByte(wIndexOffset);
            wIndex[1] = data.getByte(wIndexOffset + 1);

            return wIndex;
        }

        /**
         * @param wIndex
         * the wIndex to set
         */
        public void setWIndex(short[] wIndex)
        {
            // The array needs at least two elements; a shorter one throws
            // ArrayIndexOutOfBoundsException before the second byte is written.
            data.setByte(wIndexOffset, wIndex[0]);
            data.setByte(wIndexOffset + 1, wIndex[1]);
        }

        public void setWIndex(int wIndex1, int wIndex2)
        {
            data.setByte(wIndexOffset, wIndex1);
            data.setByte(wIndexOffset + 1, wIndex2);
        }

        /**
         * @return the wLength
         */
        public short[] getWLength()
        {
            short[] wLength = new short[2];

            wLength[0] = data.getByte(wLengthOffset);
            wLength[1] = data.getByte(wLengthOffset + 1);

            return wLength;
        }

        /**
         * @param wLength
         * the wLength to set
         */
        public void setWLength(short[] wLength)
        {
            data.setByte(wLengthOffset, wLength[0]);
            data.setByte(wLengthOffset + 1, wLength[1]);
        }

        public void setWLength(int wLength0, int wLength1)
        {
            data.setByte(wLengthOffset, wLength0);
            data.setByte(wLengthOffset + 1, wLength1);
        }

        /**
         * @return the wValue
         */
        public short[] getWValue()
        {
            short[] wValue = new short[2];

            wValue[0] = data.getByte(wValueOffset);
            wValue[1] = data.getByte(wValueOffset + 1);

            return wValue;
        }

        /**
         * @param wValue
         * the wValue to set
         */
        public void setWValue(short[] wValue)
        {
            data.setByte(wValueOffset, wValue[0]);
            data.setByte(wValueOffset + 1, wValue[1]);
        }

        public void setWValue(int wValue0, int wValue1)
        {

            data.setByte(wValueOffset, wValue0);
            data.setByte(wValueOffset + 1, wValue1);
        }

        public void clear()
        {

            // Only the eight setup bytes are reset; bytes 8 and 9 keep their contents.
            short[] tempArray = { 0x00, 0x00 };
            setBmRequestType(0x00);
            setBRequest(0x00);
            setWValue(tempArray);
            setWIndex(tempArray);
            setWLength(tempArray);
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder(32);
            for (int i = 0; i < data.size(); i++)
            {
                // Each byte becomes a space and two hex digits, and the trim below drops the
                // leading space.
                sb.append(String.format(" %02X", data.getByte(i)));
            }
            return sb.toString().trim();
        }

        /**
         * Returns the buffer itself, not a copy, so changes made through it alter this request.
         */
        public SCData getSCData()
        {
            return data;
        }
    }
