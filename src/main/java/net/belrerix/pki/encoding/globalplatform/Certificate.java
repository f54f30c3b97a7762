/*
 * Parses, builds and signs a card certificate made of tag-length-value fields inside an outer 7F
 * 21 wrapper. The byte-array constructor reads the fields in a fixed order. Each decode helper
 * stores its field and returns the bytes it consumed, so the caller can move its offset forward.
 * The setters change fields and clear the cached to-be-signed bytes, which getTbsEncode rebuilds
 * in the same order on demand. sign wraps those bytes and a 5F 37 signature in the outer tag, and
 * verify checks the stored signature against the same bytes.
 */
package net.belrerix.pki.encoding.globalplatform;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.ECCPublicKey;
import net.belrerix.pki.encoding.asn1.pki.ECDSASigValue;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.Verifible;

/**
 * Keeps each field in its own member plus two cached encodings: tbs, the bytes that get signed,
 * and encodeValue, the whole certificate. Instances are mutable through the setters.
 */
public final class Certificate {
    /**
     * Key-usage flags, each a single bit. Values up to 255 are written as one byte; KEYAGREEMENT
     * at 32768 forces the two-byte form of the 0x95 field.
     */
    public static final int AUTHORIZATION = 1;
    /**
     * Server certificate types as three bytes: 13107457 is 0xC80101, the C8 tag followed by 01 01,
     * and CERT_TYPE_SM_SR differs only in its last byte (02). encodeCertType writes exactly these
     * three bytes.
     */
    public static final int CERT_TYPE_SM_DP = 13107457;
    public static final int CERT_TYPE_SM_SR = 13107458;
    public static final int CHECKSUM = 4;
    public static final int COMPUTATION_DECIPHERMENT = 64;
    public static final int CONFIDENTIALITY = 8;
    public static final int DIGITAL_SIGNATURE = 2;
    /**
     * Tag bytes placed before the discretionary data. With 115 (0x73) the contents are parsed as
     * nested C0/C1/C2/C8/C9 fields; with 83 (0x53) they are kept as opaque bytes.
     */
    public static final int DISCRETIONARY_DATA_TYPE_BER = 115;
    public static final int DISCRETIONARY_DATA_TYPE_UNSPECIFIED_FORMAT = 83;
    public static final int KEYAGREEMENT = 32768;
    public static final int SECURE_MESSAGING_IN_COMMAND = 16;
    public static final int SECURE_MESSAGING_IN_RESPONSE = 32;
    public static final int VERIFICATION_ENCIPHERMENT = 128;
    private byte[] caId;
    private byte[] discretionaryData;
    private byte[] eUICCExtendedGSMASASAccreditationSerialNumber;
    private byte[] eUICCProductLineIdentifier;
    private byte[] eUICCSupplierIdentifier;
    /**
     * Dates are kept as eight-digit YYYYMMDD strings and packed into four BCD bytes when encoded.
     */
    private String expirationDate;
    private byte[] issuerSubjectKeyIdentifier;
    /**
     * Unsigned 8- or 16-bit value; it defaults to 0 and checkData does not require it.
     */
    private int keyUsage;
    private ECCPublicKey publicKey;
    private byte[] signatureValue;
    private byte[] sn;
    private byte[] subjectId;
    /**
     * Tag byte written before the discretionary data; it defaults to the BER form (0x73).
     */
    private int discretionaryDataType = 115;
    /**
     * -1 means no C8 server-type entry is present; otherwise it holds one of the CERT_TYPE
     * constants.
     */
    private int serverCertType = -1;
    private String effectiveDate;
    private byte[] ECASDImageNumber;
    /**
     * Cached to-be-signed bytes, from the serial number through the public key. Each setter nulls
     * it so getTbsEncode rebuilds it. After parsing it holds a copy of the exact input bytes, so
     * verify checks what was received rather than a re-encoding.
     */
    private byte[] tbs;
    /**
     * Complete certificate bytes, set only by the parsing constructor and by sign. Setters leave
     * it unchanged, so getEncode keeps returning the last parsed or signed bytes.
     */
    private byte[] encodeValue;

    /**
     * Starts with every field empty; checkData enforces that the mandatory ones are set before
     * sign.
     */
    public Certificate() {
    }

    /**
     * Requires the outer 7F 21 tag and a length that covers exactly the rest of the array. For
     * example, 7F 21 81 C8 gives length 200 and tbsStart 2 + 2 = 4, so the array must be exactly
     * 204 bytes.
     */
    public Certificate(byte[] encodeValue) throws PkiException {
        if (encodeValue.length < 4) {
            throw new PkiException("data too much short");
        } else if (encodeValue[0] != Byte.MAX_VALUE) {
            throw new PkiException("bad cert tag");
        } else if (encodeValue[1] != 33) {
            throw new PkiException("bad cert tag");
        } else {
            int decodeLength = decodeLength(encodeValue, 2);
            int tbsStart = 2 + getLengthEncodeLength(decodeLength);
            if (tbsStart + decodeLength != encodeValue.length) {
                throw new PkiException("bad length,mismatch");
            } else if (decodeLength < 2) {
                throw new PkiException("bad length,data too much short");
            } else {
                // Each helper returns the size of the field it read, so each running offset is
                // where the next field starts. The first four fields are the serial number, CA
                // identifier, subject identifier and key usage.
                int decodeCertificateSerialNumber = tbsStart + decodeCertificateSerialNumber(encodeValue, tbsStart);
                int decodeCAIdentifier = decodeCertificateSerialNumber + decodeCAIdentifier(encodeValue, decodeCertificateSerialNumber);
                int decodeSubjectIdentifier = decodeCAIdentifier + decodeSubjectIdentifier(encodeValue, decodeCAIdentifier);
                int decodeKeyUsage = decodeSubjectIdentifier + decodeKeyUsage(encodeValue, decodeSubjectIdentifier);
                // The optional-tag check below reads two bytes, so at least two must remain.
                if (encodeValue.length - decodeKeyUsage < 2) {
                    throw new PkiException("bad length,data too much short");
                }
                // the effective date (tag 5F25) is optional
                if (encodeValue[decodeKeyUsage] != 95 || encodeValue[decodeKeyUsage + 1] != 37) {
                    this.effectiveDate = null;
                } else {
                    decodeKeyUsage += decodeEffectiveDate(encodeValue, decodeKeyUsage);
                }
                int decodeExpirationDate = decodeKeyUsage + decodeExpirationDate(encodeValue, decodeKeyUsage);
                if (encodeValue.length - decodeExpirationDate < 2) {
                    throw new PkiException("bad length,data too much short");
                }
                // the ECASD image number (tag 45) is optional
                if (encodeValue[decodeExpirationDate] == 69) {
                    decodeExpirationDate += decodeECASDImageNumber(encodeValue, decodeExpirationDate);
                } else {
                    this.ECASDImageNumber = null;
                }
                // Discretionary data and the public key are mandatory and follow in that order.
                // decodeDiscretionaryData also splits BER contents into their sub-fields.
                int decodeDiscretionaryData = decodeExpirationDate + decodeDiscretionaryData(encodeValue, decodeExpirationDate);
                int decodePublicKey = decodeDiscretionaryData + decodePublicKey(encodeValue, decodeDiscretionaryData);
                // tbs runs from the first inner field to the end of the public key and leaves out
                // the signature; these are the bytes verify later checks.
                int tbsLength = decodePublicKey - tbsStart;
                this.tbs = new byte[tbsLength];
                System.arraycopy(encodeValue, tbsStart, this.tbs, 0, tbsLength);
                // The signature must end exactly on the last byte; any trailing or missing bytes
                // fail with a length mismatch.
                if (decodePublicKey + decodeSignature(encodeValue, decodePublicKey) == encodeValue.length) {
                    this.encodeValue = encodeValue;
                    return;
                }
                throw new PkiException("bad length,mismatch");
            }
        }
    }

    /**
     * Checks the fields that encoding needs. Key usage, effective date and ECASD image number may
     * be left unset.
     */
    private void checkData() throws PkiException {
        if (this.sn == null) {
            throw new PkiException("Certificate Serial Number is null");
        } else if (this.caId == null) {
            throw new PkiException("CA Identifier is null");
        } else if (this.subjectId == null) {
            throw new PkiException("Subject Identifier is null");
        } else if (this.expirationDate == null) {
            throw new PkiException("Expiration Date is null");
        } else if (this.discretionaryData == null) {
            throw new PkiException("Discretionary Data is null");
        } else if (this.publicKey == null) {
            throw new PkiException("Public Key is null");
        }
    }

    /**
     * Only checks for eight ASCII digits. Month and day ranges are not checked, so "99999999"
     * passes.
     */
    private void checkDate(String date) throws PkiException {
        if (date.length() != 8) {
            throw new PkiException("date must be YYYYMMDD");
        }
        for (char c : date.toCharArray()) {
            if (c < '0' || c > '9') {
                throw new PkiException("date must be YYYYMMDD");
            }
        }
    }

    /**
     * Tag 0x42, then a BER length and the value. Returns the tag byte plus the length header plus
     * the value length.
     */
    private int decodeCAIdentifier(byte[] data, int offset) throws PkiException {
        if (data.length - offset <= 2) {
            throw new PkiException("bad length,data too much short");
        } else if (data[offset] != 66) {
            throw new PkiException("bad CA Identifier type");
        } else {
            int decodeLength = decodeLength(data, offset + 1);
            int size = getLengthEncodeLength(decodeLength) + 1 + decodeLength;
            if (offset + size > data.length) {
                throw new PkiException("decode CA Identifier fail,read end of data");
            }
            this.caId = new byte[decodeLength];
            System.arraycopy(data, offset + getLengthEncodeLength(decodeLength) + 1, this.caId, 0, decodeLength);
            return size;
        }
    }

    /**
     * Tag 0x93 (byte -109), in the same one-byte-tag layout as the CA identifier. For example, 93
     * 08 followed by eight bytes stores those eight bytes and returns 10.
     */
    private int decodeCertificateSerialNumber(byte[] data, int offset) throws PkiException {
        if (data.length - offset <= 2) {
            throw new PkiException("bad length,data too much short");
        } else if (data[offset] != -109) {
            throw new PkiException("bad Certificate Serial Number type");
        } else {
            int decodeLength = decodeLength(data, offset + 1);
            int size = getLengthEncodeLength(decodeLength) + 1 + decodeLength;
            if (offset + size > data.length) {
                throw new PkiException("decode Certificate Serial Number fail,read end of data");
            }
            this.sn = new byte[decodeLength];
            System.arraycopy(data, offset + getLengthEncodeLength(decodeLength) + 1, this.sn, 0, decodeLength);
            return size;
        }
    }

    // dates are four BCD bytes, YYYYMMDD
    private String decodeDate(byte[] data, int offset) throws PkiException {
        // Each byte gives two digits, high nibble first: byte 0x19 gives '1' then '9'. A nibble
        // above 9, as in 0x1A, throws. Callers have already checked that four bytes are present.
        char[] chars = new char[8];
        int index = 0;
        int charIndex = 0;
        while (index < 4) {
            int value = data[offset + index] & 255;
            int high = (value >>> 4) & 15;
            if (high < 0 || high > 9) {
                throw new PkiException("bad Date");
            }
            chars[charIndex] = (char) (high + 48);
            int low = value & 15;
            if (low < 0 || low > 9) {
                throw new PkiException("bad Date");
            }
            chars[charIndex + 1] = (char) (low + 48);
            index++;
            charIndex += 2;
        }
        return new String(chars);
    }

    /**
     * Accepts tag 0x73 or 0x53 and records which one was seen, so a later re-encoding writes the
     * same tag. Only 0x73 contents are split into sub-fields.
     */
    private int decodeDiscretionaryData(byte[] data, int offset) throws PkiException {
        if (data.length - offset < 2) {
            throw new PkiException("bad length,data too much short");
        } else if (data[offset] != 115 && data[offset] != 83) {
            throw new PkiException("bad Discretionary Data type");
        } else {
            this.discretionaryDataType = data[offset];
            int decodeLength = decodeLength(data, offset + 1);
            int size = getLengthEncodeLength(decodeLength) + 1 + decodeLength;
            if (offset + size > data.length) {
                throw new PkiException("decode Discretionary Data fail,read end of data");
            }
            this.discretionaryData = new byte[decodeLength];
            System.arraycopy(data, offset + getLengthEncodeLength(decodeLength) + 1, this.discretionaryData, 0, decodeLength);
            if (this.discretionaryDataType == 115) {
                byte[] berData = this.discretionaryData;
                parseBERDiscretionaryData(berData, 0, berData.length);
            }
            return size;
        }
    }

    /**
     * Tag 0x45 in the one-byte-tag layout; the constructor calls it only after checking that byte.
     */
    private int decodeECASDImageNumber(byte[] data, int offset) throws PkiException {
        if (data.length - offset < 2) {
            throw new PkiException("bad length,data too much short");
        } else if (data[offset] != 69) {
            throw new PkiException("bad ECASD Image Number type");
        } else {
            int decodeLength = decodeLength(data, offset + 1);
            int size = getLengthEncodeLength(decodeLength) + 1 + decodeLength;
            if (offset + size > data.length) {
                throw new PkiException("decode ECASD Image Number fail,read end of data");
            }
            this.ECASDImageNumber = new byte[decodeLength];
            System.arraycopy(data, offset + getLengthEncodeLength(decodeLength) + 1, this.ECASDImageNumber, 0, decodeLength);
            return size;
        }
    }

    /**
     * A fixed seven bytes: 5F 25, length 04, then four BCD date bytes. Any other length byte is
     * rejected.
     */
    private int decodeEffectiveDate(byte[] data, int offset) throws PkiException {
        if (data.length - offset < 7) {
            throw new PkiException("bad length,data too much short");
        } else if (data[offset] != 95) {
            throw new PkiException("bad Effective Date type");
        } else if (data[offset + 1] != 37) {
            throw new PkiException("bad Effective Date type");
        } else if (data[offset + 2] == 4) {
            this.effectiveDate = decodeDate(data, offset + 3);
            return 7;
        } else {
            throw new PkiException("bad Effective Date length");
        }
    }

    /**
     * Same fixed layout as the effective date but with tag 5F 24. Unlike the effective date, this
     * field is always required.
     */
    private int decodeExpirationDate(byte[] data, int offset) throws PkiException {
        if (data.length - offset < 7) {
            throw new PkiException("bad length,data too much short");
        } else if (data[offset] != 95) {
            throw new PkiException("bad Expiration Date type");
        } else if (data[offset + 1] != 36) {
            throw new PkiException("bad Expiration Date type");
        } else if (data[offset + 2] == 4) {
            this.expirationDate = decodeDate(data, offset + 3);
            return 7;
        } else {
            throw new PkiException("bad Effective Date length");
        }
    }

    // key usage is one byte, or two bytes with the low byte first
    private int decodeKeyUsage(byte[] data, int offset) throws PkiException {
        // Tag 0x95 with a one- or two-byte value; any other value length is rejected.
        if (data.length - offset <= 2) {
            throw new PkiException("bad length,data too much short");
        } else if (data[offset] != -107) {
            throw new PkiException("bad Key Usage type");
        } else {
            int decodeLength = decodeLength(data, offset + 1);
            int size = getLengthEncodeLength(decodeLength) + 1 + decodeLength;
            if (offset + size > data.length) {
                throw new PkiException("decode Key Usage fail,read end of data");
            } else if (decodeLength == 1 || decodeLength == 2) {
                if (decodeLength == 1) {
                    byte b = data[offset + 2];
                    this.keyUsage = b;
                    // The mask keeps a byte like 0x80 as 128 instead of the sign-extended -128.
                    this.keyUsage = b & 255;
                } else {
                    int low = 255 & data[offset + 2];
                    this.keyUsage = low;
                    this.keyUsage = (data[offset + 3] << 8) & 65280 | low;
                }
                return size;
            } else {
                throw new PkiException("decode Key Usage length fail");
            }
        }
    }

    /**
     * Reads a BER length at offset. A first byte of 01 to 7F is the length itself; 0x81 takes one
     * following byte and 0x82 two, big-endian, so 82 01 2C gives 300. Any other long form,
     * including 0x80 and 0x83 and above, throws.
     */
    static int decodeLength(byte[] data, int offset) throws PkiException {
        int remaining = data.length - offset;
        if (remaining <= 0) {
            throw new PkiException("decode length fail,read end of data");
        }
        if (data[offset] == 0) {
            return 0;
        }
        if (data[offset] > 0) {
            return data[offset];
        }
        int lengthBytes = data[offset] & 0x7f;
        // Makes sure the following length bytes exist before they are read.
        if (lengthBytes + 1 > remaining) {
            throw new PkiException("decode length fail,read end of data");
        }
        if (lengthBytes == 1) {
            return data[offset + 1] & 0xff;
        }
        if (lengthBytes != 2) {
            throw new PkiException("decode length fail,unsupport");
        }
        int high = data[offset + 1] & 0xff;
        return data[offset + 2] & 0xff | high << 8;
    }

    /**
     * Tag 7F 49. The whole TLV, tag and length included, is passed to ECCPublicKey to parse. The
     * size returned counts two tag bytes plus the header plus the value.
     */
    private int decodePublicKey(byte[] data, int offset) throws PkiException {
        if (data.length - offset < 3) {
            throw new PkiException("bad length,data too much short");
        } else if (data[offset] != Byte.MAX_VALUE) {
            throw new PkiException("bad Public Key type");
        } else if (data[offset + 1] != 73) {
            throw new PkiException("bad Public Key type");
        } else {
            int decodeLength = decodeLength(data, offset + 2);
            int size = getLengthEncodeLength(decodeLength) + 2 + decodeLength;
            if (offset + size <= data.length) {
                this.publicKey = new ECCPublicKey(data, offset, size);
                return size;
            }
            throw new PkiException("decode Public Key fail,read end of data");
        }
    }

    /**
     * Tag 5F 37. The value is the raw signature as sign stores it, copied out without further
     * parsing.
     */
    private int decodeSignature(byte[] data, int offset) throws PkiException {
        if (data.length - offset <= 3) {
            throw new PkiException("bad length,data too much short");
        } else if (data[offset] != 95) {
            throw new PkiException("bad Signature type");
        } else if (data[offset + 1] != 55) {
            throw new PkiException("bad Signature type");
        } else {
            int decodeLength = decodeLength(data, offset + 2);
            int size = getLengthEncodeLength(decodeLength) + 2 + decodeLength;
            if (offset + size <= data.length) {
                this.signatureValue = new byte[decodeLength];
                System.arraycopy(data, offset + getLengthEncodeLength(decodeLength) + 2, this.signatureValue, 0, decodeLength);
                return size;
            }
            throw new PkiException("decode Signature fail,read end of data");
        }
    }

    /**
     * Two-byte tag 5F 20, so the size adds 2 rather than 1 for the tag.
     */
    private int decodeSubjectIdentifier(byte[] data, int offset) throws PkiException {
        if (data.length - offset <= 3) {
            throw new PkiException("bad length,data too much short");
        } else if (data[offset] != 95) {
            throw new PkiException("bad Subject Identifier type");
        } else if (data[offset + 1] != 32) {
            throw new PkiException("bad Subject Identifier type");
        } else {
            int decodeLength = decodeLength(data, offset + 2);
            int size = getLengthEncodeLength(decodeLength) + 2 + decodeLength;
            if (offset + size <= data.length) {
                this.subjectId = new byte[decodeLength];
                System.arraycopy(data, offset + getLengthEncodeLength(decodeLength) + 2, this.subjectId, 0, decodeLength);
                return size;
            }
            throw new PkiException("decode Subject Identifier fail,read end of data");
        }
    }

    /**
     * Tag C2. This helper and the three below share the one-byte-tag layout and are called only
     * from parseBERDiscretionaryData.
     */
    private int decodeeUICCExtendedGSMASASAccreditationSerialNumber(byte[] data, int offset) throws PkiException {
        if (data.length - offset < 2) {
            throw new PkiException("bad length,data too much short");
        } else if (data[offset] != -62) {
            throw new PkiException("bad eUICC Extended GSMA SAS Accreditation Serial Number type");
        } else {
            int decodeLength = decodeLength(data, offset + 1);
            int size = getLengthEncodeLength(decodeLength) + 1 + decodeLength;
            if (offset + size > data.length) {
                throw new PkiException("decode eUICC Extended GSMA SAS Accreditation Serial Number fail,read end of data");
            }
            this.eUICCExtendedGSMASASAccreditationSerialNumber = new byte[decodeLength];
            System.arraycopy(data, offset + getLengthEncodeLength(decodeLength) + 1, this.eUICCExtendedGSMASASAccreditationSerialNumber, 0, decodeLength);
            return size;
        }
    }

    /**
     * Tag C1 in the BER discretionary data.
     */
    private int decodeeUICCProductLineIdentifier(byte[] data, int offset) throws PkiException {
        if (data.length - offset < 2) {
            throw new PkiException("bad length,data too much short");
        } else if (data[offset] != -63) {
            throw new PkiException("bad eUICC Product Line Identifier type");
        } else {
            int decodeLength = decodeLength(data, offset + 1);
            int size = getLengthEncodeLength(decodeLength) + 1 + decodeLength;
            if (offset + size > data.length) {
                throw new PkiException("decode eUICC Product Line Identifier fail,read end of data");
            }
            this.eUICCProductLineIdentifier = new byte[decodeLength];
            System.arraycopy(data, offset + getLengthEncodeLength(decodeLength) + 1, this.eUICCProductLineIdentifier, 0, decodeLength);
            return size;
        }
    }

    /**
     * Tag C0 in the BER discretionary data.
     */
    private int decodeeUICCSupplierIdentifier(byte[] data, int offset) throws PkiException {
        if (data.length - offset < 2) {
            throw new PkiException("bad length,data too much short");
        } else if (data[offset] != -64) {
            throw new PkiException("bad eUICC Supplier Identifier type");
        } else {
            int decodeLength = decodeLength(data, offset + 1);
            int size = getLengthEncodeLength(decodeLength) + 1 + decodeLength;
            if (offset + size > data.length) {
                throw new PkiException("decode eUICC Supplier Identifier fail,read end of data");
            }
            this.eUICCSupplierIdentifier = new byte[decodeLength];
            System.arraycopy(data, offset + getLengthEncodeLength(decodeLength) + 1, this.eUICCSupplierIdentifier, 0, decodeLength);
            return size;
        }
    }

    /**
     * Tag C9 in the BER discretionary data.
     */
    private int decodeissuerSubjectKeyIdentifier(byte[] data, int offset) throws PkiException {
        if (data.length - offset < 2) {
            throw new PkiException("bad length,data too much short");
        } else if (data[offset] != -55) {
            throw new PkiException("bad Subject Key Identifier of issuer type");
        } else {
            int decodeLength = decodeLength(data, offset + 1);
            int size = getLengthEncodeLength(decodeLength) + 1 + decodeLength;
            if (offset + size > data.length) {
                throw new PkiException("decode Subject Key Identifier of issuer fail,read end of data");
            }
            this.issuerSubjectKeyIdentifier = new byte[decodeLength];
            System.arraycopy(data, offset + getLengthEncodeLength(decodeLength) + 1, this.issuerSubjectKeyIdentifier, 0, decodeLength);
            return size;
        }
    }

    /**
     * Writes the low three bytes of certType big-endian, so 13107458 (0xC80102) becomes C8 01 02.
     * The ternaries give the same byte a plain (byte) cast would.
     */
    private void encodeCertType(byte[] data, int offset, int certType) {
        int first = (certType >>> 16) & 255;
        data[offset] = (byte) (first > 127 ? first - 256 : first);
        int second = (certType >>> 8) & 255;
        data[offset + 1] = (byte) (second > 127 ? second - 256 : second);
        int third = certType & 255;
        data[offset + 2] = (byte) (third > 127 ? third - 256 : third);
    }

    /**
     * Packs each pair of digit characters into one BCD byte, so an eight-character date fills four
     * bytes from offset. The string must already have passed checkDate.
     */
    private void encodeDate(byte[] data, int offset, String date) {
        char[] charArray = date.toCharArray();
        int pos = offset;
        for (int index = 0; index < charArray.length; index += 2) {
            int encodeDateChar = encodeDateChar(charArray[index], charArray[index + 1]);
            data[pos] = (byte) (encodeDateChar > 127 ? encodeDateChar - 256 : encodeDateChar);
            pos++;
        }
    }

    /**
     * For example, '4' and '7' give (4 << 4) | 7 = 0x47.
     */
    private int encodeDateChar(char high, char low) {
        return ((high - '0') << 4) | (low - '0');
    }

    /**
     * Writes tag 0x95, a length and the value, and returns the bytes written. Values above 255
     * take two bytes, low byte first, the same order decodeKeyUsage reads. getTbsLength uses the
     * same 255 threshold to reserve 3 or 4 bytes.
     */
    private int encodeKeyUsage(byte[] data, int offset, int usage) {
        data[offset] = -107;
        if (usage > 255) {
            data[offset + 1] = 2;
            int low = usage & 255;
            data[offset + 2] = (byte) (low > 127 ? low - 256 : low);
            int high = (usage >>> 8) & 255;
            data[offset + 3] = (byte) (high > 127 ? high - 256 : high);
            return 4;
        }
        data[offset + 1] = 1;
        data[offset + 2] = (byte) (usage > 127 ? usage - 256 : usage);
        return 3;
    }

    /**
     * Writes the shortest BER length form and returns its size: one byte up to 127, 81 xx up to
     * 255, 82 hi lo up to 65535. For example, 300 becomes 82 01 2C. Larger values write nothing
     * and return -1.
     */
    static int encodeLength(byte[] data, int offset, int length) {
        if (length <= 127) {
            data[offset] = (byte) length;
            return 1;
        } else if (length <= 255) {
            data[offset] = -127;
            data[offset + 1] = (byte) (length > 127 ? length - 256 : length);
            return 2;
        } else if (length <= 65535) {
            data[offset] = -126;
            int high = (length >>> 8) & 255;
            data[offset + 1] = (byte) (high > 127 ? high - 256 : high);
            int low = length & 255;
            data[offset + 2] = (byte) (low > 127 ? low - 256 : low);
            return 3;
        } else {
            return -1;
        }
    }

    /**
     * Size of the discretionary data that the two-argument setDiscretionaryData builds. It is a C9
     * TLV (two header bytes plus the identifier), plus 3 bytes for the C8 type when serverCertType
     * is not -1. A 20-byte identifier with a type gives 22 + 3 = 25.
     */
    private int getDiscretionaryDataLength(byte[] issuerSubjectKeyIdentifier, int serverCertType) {
        int length;
        if (issuerSubjectKeyIdentifier != null) {
            length = issuerSubjectKeyIdentifier.length + 2 + 0;
        } else {
            length = 0;
        }
        if (serverCertType != -1) {
            return length + 3;
        }
        return length;
    }

    /**
     * Adds two header bytes plus the value for each non-null item, matching the layout the
     * four-argument setter writes.
     */
    private int getDiscretionaryDataLength(byte[] eUICCSupplierIdentifier, byte[] eUICCProductLineIdentifier,
            byte[] eUICCExtendedGSMASASAccreditationSerialNumber, byte[] issuerSubjectKeyIdentifier) {
        int length = 0;
        if (eUICCSupplierIdentifier != null) {
            length = 0 + eUICCSupplierIdentifier.length + 2;
        }
        if (eUICCProductLineIdentifier != null) {
            length += eUICCProductLineIdentifier.length + 2;
        }
        if (eUICCExtendedGSMASASAccreditationSerialNumber != null) {
            length += eUICCExtendedGSMASASAccreditationSerialNumber.length + 2;
        }
        return issuerSubjectKeyIdentifier != null ? length + issuerSubjectKeyIdentifier.length + 2 : length;
    }

    /**
     * Returns how many bytes encodeLength would use for length, or -1 above 65535. The decode
     * helpers use it to find where a value starts after its length.
     */
    static int getLengthEncodeLength(int length) {
        if (length <= 127) {
            return 1;
        }
        if (length <= 255) {
            return 2;
        }
        return length <= 65535 ? 3 : -1;
    }

    /**
     * Total size of the signed certificate. The inner part is tbs plus the 5F 37 signature TLV
     * (two tag bytes, length header, value); the outer part adds the 7F 21 tag and its own length
     * header. A 150-byte tbs with a 64-byte signature gives 150 + 2 + 1 + 64 = 217 inside and 217
     * + 2 + 2 = 221 in all.
     */
    private int getSignLength(byte[] tbsEncode, byte[] signature) {
        int length = tbsEncode.length + getLengthEncodeLength(signature.length) + 2 + signature.length;
        return length + getLengthEncodeLength(length) + 2;
    }

    /**
     * Returns the cached tbs when present, so a parsed certificate gives back its original bytes.
     * Otherwise it encodes the fields in the same order the constructor reads them and caches the
     * result.
     */
    private byte[] getTbsEncode() {
        byte[] cached = this.tbs;
        if (cached != null) {
            return cached;
        }
        byte[] encoded = new byte[getTbsLength()];
        encoded[0] = -109;
        // Serial number, CA identifier and subject identifier are written with a single length
        // byte.
        encoded[1] = (byte) this.sn.length;
        System.arraycopy(this.sn, 0, encoded, 2, this.sn.length);
        int caOffset = 0 + this.sn.length + 2;
        encoded[caOffset] = 66;
        encoded[caOffset + 1] = (byte) this.caId.length;
        System.arraycopy(this.caId, 0, encoded, caOffset + 2, this.caId.length);
        int subjectOffset = caOffset + this.caId.length + 2;
        encoded[subjectOffset] = 95;
        encoded[subjectOffset + 1] = 32;
        encoded[subjectOffset + 2] = (byte) this.subjectId.length;
        System.arraycopy(this.subjectId, 0, encoded, subjectOffset + 3, this.subjectId.length);
        // encodeKeyUsage returns 3 or 4, so dateOffset lands just after the key usage field.
        int dateOffset = subjectOffset + this.subjectId.length + 3 + encodeKeyUsage(encoded, subjectOffset + this.subjectId.length + 3, this.keyUsage);
        if (this.effectiveDate != null) {
            encoded[dateOffset] = 95;
            encoded[dateOffset + 1] = 37;
            encoded[dateOffset + 2] = 4;
            encodeDate(encoded, dateOffset + 3, this.effectiveDate);
            dateOffset += 7;
        }
        encoded[dateOffset] = 95;
        encoded[dateOffset + 1] = 36;
        encoded[dateOffset + 2] = 4;
        encodeDate(encoded, dateOffset + 3, this.expirationDate);
        int offset = dateOffset + 7;
        if (this.ECASDImageNumber != null) {
            encoded[offset] = 69;
            encoded[offset + 1] = (byte) this.ECASDImageNumber.length;
            System.arraycopy(this.ECASDImageNumber, 0, encoded, offset + 2, this.ECASDImageNumber.length);
            offset += this.ECASDImageNumber.length + 2;
        }
        // The discretionary data keeps the tag that was parsed or set, and uses a full BER length
        // because it may be longer than 127 bytes.
        encoded[offset] = (byte) this.discretionaryDataType;
        int lengthOffset = offset + 1;
        int encodeLength = lengthOffset + encodeLength(encoded, lengthOffset, this.discretionaryData.length);
        System.arraycopy(this.discretionaryData, 0, encoded, encodeLength, this.discretionaryData.length);
        int keyOffset = encodeLength + this.discretionaryData.length;
        // The public key supplies its own complete TLV, tag and length included.
        byte[] encode = this.publicKey.encode();
        System.arraycopy(encode, 0, encoded, keyOffset, encode.length);
        this.tbs = encoded;
        return this.tbs;
    }

    /**
     * Follows getTbsEncode step by step: two header bytes each for the serial number and CA
     * identifier, three for the subject identifier, three or four for key usage, seven for each
     * date, and two plus the value for the image number. The discretionary data TLV and the
     * encoded public key come last. The two methods must change together, or the array is the
     * wrong size.
     */
    private int getTbsLength() {
        int length = 0 + this.sn.length + 2 + this.caId.length + 2 + this.subjectId.length + 3;
        if (this.keyUsage > 255) {
            length += 4;
        } else {
            length += 3;
        }
        if (this.effectiveDate != null) {
            length += 7;
        }
        // Adds the seven bytes of the mandatory expiration date.
        int total = length + 7;
        if (this.ECASDImageNumber != null) {
            total += this.ECASDImageNumber.length + 2;
        }
        return total + getLengthEncodeLength(this.discretionaryData.length) + 1 + this.discretionaryData.length
                + this.publicKey.encode().length;
    }

    /**
     * Walks the nested one-byte-tag fields of 0x73 discretionary data. Every sub-field is reset
     * first, so nothing from an earlier value survives. C0, C1, C2 and C9 go to their helpers, and
     * C8 must be followed by 01 01 or 01 02.
     */
    private void parseBERDiscretionaryData(byte[] data, int offset, int length) throws PkiException {
        this.eUICCSupplierIdentifier = null;
        this.eUICCProductLineIdentifier = null;
        this.eUICCExtendedGSMASASAccreditationSerialNumber = null;
        this.issuerSubjectKeyIdentifier = null;
        this.serverCertType = -1;
        // Fewer than two bytes cannot hold even one empty TLV, so that case falls through to the
        // throw at the end.
        if (length >= 2) {
            int end = length + offset;
            while (offset < end) {
                if (data[offset] == -64) {
                    offset += decodeeUICCSupplierIdentifier(data, offset);
                    // The helpers check bounds only against the whole array, so each result is
                    // also checked against the end of the discretionary data.
                    if (offset > end) {
                        throw new PkiException("bad eUICC Supplier Identifier,too long");
                    }
                } else if (data[offset] == -63) {
                    offset += decodeeUICCProductLineIdentifier(data, offset);
                    if (offset > end) {
                        throw new PkiException("bad eUICC Product Line Identifier,too long");
                    }
                } else if (data[offset] == -62) {
                    offset += decodeeUICCExtendedGSMASASAccreditationSerialNumber(data, offset);
                    if (offset > end) {
                        throw new PkiException("bad eUICC Extended GSMA SAS Accreditation Serial Number,too long");
                    }
                } else {
                    if (data[offset] == -56) {
                        // server certificate type: tag C8 followed by two bytes
                        if (end - offset < 3) {
                            // Stops without an error; any remaining bytes stay unparsed, and the
                            // offset != end check is skipped.
                            return;
                        }
                        int typeOffset = offset + 1;
                        if (data[typeOffset] == 1 && data[offset + 2] == 1) {
                            this.serverCertType = 13107457;
                        } else if (data[typeOffset] == 1 && data[offset + 2] == 2) {
                            this.serverCertType = 13107458;
                        } else {
                            return;
                        }
                        offset += 3;
                    } else if (data[offset] != -55) {
                        // An unknown tag ends parsing the same way, keeping the sub-fields read so
                        // far.
                        return;
                    } else {
                        offset += decodeissuerSubjectKeyIdentifier(data, offset);
                        if (offset > end) {
                            throw new PkiException("bad Subject Key Identifier of issuer,too long");
                        }
                    }
                }
            }
            // After a full walk, the last field must end exactly at end.
            if (offset != end) {
                throw new PkiException("bad discretionaryData,data too short");
            }
            return;
        }
        throw new PkiException("bad discretionaryData");
    }

    private byte[] toR_SSignValue(int bits, byte[] signature) throws PkiException {
        return ECDSASigValue.decode(signature).encodeNonASN1(bits);
    }

    /**
     * Returns the stored array itself, not a copy; editing it does not clear tbs.
     */
    public byte[] getCAIdentifier() {
        return this.caId;
    }

    public byte[] getDiscretionaryData() {
        return this.discretionaryData;
    }

    /**
     * Either 115 (BER) or 83 (unspecified format).
     */
    public int getDiscretionaryDataType() {
        return this.discretionaryDataType;
    }

    public byte[] getECASDImageNumber() {
        return this.ECASDImageNumber;
    }

    public String getEffectiveDate() {
        return this.effectiveDate;
    }

    /**
     * Null until the certificate has been parsed or signed.
     */
    public byte[] getEncode() {
        return this.encodeValue;
    }

    public String getExpirationDate() {
        return this.expirationDate;
    }

    public byte[] getIssuerSubjectKeyIdentifier() {
        return this.issuerSubjectKeyIdentifier;
    }

    public int getKeyUsage() {
        return this.keyUsage;
    }

    public ECCPublicKey getPublicKey() {
        return this.publicKey;
    }

    public byte[] getSerialNumber() {
        return this.sn;
    }

    /**
     * -1 when there is no C8 entry.
     */
    public int getServerCertType() {
        return this.serverCertType;
    }

    public byte[] getSignature() {
        return this.signatureValue;
    }

    public byte[] getSubjectIdentifier() {
        return this.subjectId;
    }

    public byte[] geteUICCExtendedGSMASASAccreditationSerialNumber() {
        return this.eUICCExtendedGSMASASAccreditationSerialNumber;
    }

    public byte[] geteUICCProductLineIdentifier() {
        return this.eUICCProductLineIdentifier;
    }

    public byte[] geteUICCSupplierIdentifier() {
        return this.eUICCSupplierIdentifier;
    }

    /**
     * Like every setter, this clears tbs so the next getTbsEncode rebuilds it from the fields. No
     * length limit is checked here.
     */
    public void setCAIdentifier(byte[] caId) {
        this.caId = caId;
        this.tbs = null;
    }

    /**
     * Stores the bytes as given without parsing them, so the C0/C1/C2/C9 getters and
     * serverCertType keep their earlier values.
     */
    public void setDiscretionaryData(int discretionaryDataType, byte[] discretionaryData) throws PkiException {
        if (discretionaryDataType == 83 || discretionaryDataType == 115) {
            this.discretionaryDataType = discretionaryDataType;
            this.discretionaryData = discretionaryData;
            this.tbs = null;
            return;
        }
        throw new PkiException("bad Discretionary Data type");
    }

    /**
     * Uses the BER tag 0x73.
     */
    public void setDiscretionaryData(byte[] discretionaryData) throws PkiException {
        setDiscretionaryData(115, discretionaryData);
    }

    /**
     * Builds 0x73 data holding a C9 issuer key identifier and then, if serverCertType is not -1,
     * the three C8 type bytes. For example, a 20-byte identifier with CERT_TYPE_SM_DP gives C9 14,
     * the 20 bytes, then C8 01 01: 25 bytes in all. The identifier is required, and the eUICC
     * sub-fields are cleared.
     */
    public void setDiscretionaryData(byte[] issuerSubjectKeyIdentifier, int serverCertType) throws PkiException {
        int length;
        if (issuerSubjectKeyIdentifier == null) {
            throw new PkiException("must has Discretionary Data");
        } else if (serverCertType == 13107457 || serverCertType == 13107458 || serverCertType == -1) {
            byte[] encoded = new byte[getDiscretionaryDataLength(issuerSubjectKeyIdentifier, serverCertType)];
            if (issuerSubjectKeyIdentifier != null) {
                encoded[0] = -55;
                encoded[1] = (byte) issuerSubjectKeyIdentifier.length;
                System.arraycopy(issuerSubjectKeyIdentifier, 0, encoded, 2, issuerSubjectKeyIdentifier.length);
                length = 0 + issuerSubjectKeyIdentifier.length + 2;
            } else {
                length = 0;
            }
            if (serverCertType != -1) {
                encodeCertType(encoded, length, serverCertType);
            }
            this.discretionaryData = encoded;
            this.discretionaryDataType = 115;
            this.eUICCSupplierIdentifier = null;
            this.eUICCProductLineIdentifier = null;
            this.eUICCExtendedGSMASASAccreditationSerialNumber = null;
            this.issuerSubjectKeyIdentifier = issuerSubjectKeyIdentifier;
            this.serverCertType = serverCertType;
            this.tbs = null;
        } else {
            throw new PkiException("bad cert type");
        }
    }

    /**
     * Writes each non-null item in the fixed order C0, C1, C2, C9, each as tag, one length byte
     * and value. The same arrays are stored in the sub-field members, and serverCertType is reset
     * to -1. At least one item must be given.
     */
    public void setDiscretionaryData(byte[] eUICCSupplierIdentifier, byte[] eUICCProductLineIdentifier,
            byte[] eUICCExtendedGSMASASAccreditationSerialNumber, byte[] issuerSubjectKeyIdentifier) throws PkiException {
        int offset;
        if (eUICCSupplierIdentifier == null && eUICCProductLineIdentifier == null
                && eUICCExtendedGSMASASAccreditationSerialNumber == null && issuerSubjectKeyIdentifier == null) {
            throw new PkiException("must has Discretionary Data");
        }
        byte[] encoded = new byte[getDiscretionaryDataLength(eUICCSupplierIdentifier, eUICCProductLineIdentifier,
                eUICCExtendedGSMASASAccreditationSerialNumber, issuerSubjectKeyIdentifier)];
        if (eUICCSupplierIdentifier != null) {
            encoded[0] = -64;
            encoded[1] = (byte) eUICCSupplierIdentifier.length;
            System.arraycopy(eUICCSupplierIdentifier, 0, encoded, 2, eUICCSupplierIdentifier.length);
            offset = 0 + eUICCSupplierIdentifier.length + 2;
        } else {
            offset = 0;
        }
        if (eUICCProductLineIdentifier != null) {
            encoded[offset] = -63;
            encoded[offset + 1] = (byte) eUICCProductLineIdentifier.length;
            System.arraycopy(eUICCProductLineIdentifier, 0, encoded, offset + 2, eUICCProductLineIdentifier.length);
            offset += eUICCProductLineIdentifier.length + 2;
        }
        if (eUICCExtendedGSMASASAccreditationSerialNumber != null) {
            encoded[offset] = -62;
            encoded[offset + 1] = (byte) eUICCExtendedGSMASASAccreditationSerialNumber.length;
            System.arraycopy(eUICCExtendedGSMASASAccreditationSerialNumber, 0, encoded, offset + 2,
                    eUICCExtendedGSMASASAccreditationSerialNumber.length);
            offset += eUICCExtendedGSMASASAccreditationSerialNumber.length + 2;
        }
        if (issuerSubjectKeyIdentifier != null) {
            encoded[offset] = -55;
            encoded[offset + 1] = (byte) issuerSubjectKeyIdentifier.length;
            System.arraycopy(issuerSubjectKeyIdentifier, 0, encoded, offset + 2, issuerSubjectKeyIdentifier.length);
        }
        this.discretionaryData = encoded;
        this.discretionaryDataType = 115;
        this.eUICCSupplierIdentifier = eUICCSupplierIdentifier;
        this.eUICCProductLineIdentifier = eUICCProductLineIdentifier;
        this.eUICCExtendedGSMASASAccreditationSerialNumber = eUICCExtendedGSMASASAccreditationSerialNumber;
        this.issuerSubjectKeyIdentifier = issuerSubjectKeyIdentifier;
        this.serverCertType = -1;
        this.tbs = null;
    }

    /**
     * Accepts 1 to 16 bytes; the image number is written with a single length byte.
     */
    public void setECASDImageNumber(byte[] imageNumber) throws PkiException {
        if (imageNumber.length < 1 || imageNumber.length > 16) {
            throw new PkiException("the length of ECASD Image Number must be 1-16");
        }
        this.ECASDImageNumber = imageNumber;
        this.tbs = null;
    }

    /**
     * null removes the optional 5F 25 field from later encodings.
     */
    public void setEffectiveDate(String effectiveDate) throws PkiException {
        if (effectiveDate == null) {
            this.effectiveDate = null;
        } else {
            checkDate(effectiveDate);
            this.effectiveDate = effectiveDate;
        }
        this.tbs = null;
    }

    /**
     * Must be eight digits; see checkDate.
     */
    public void setExpirationDate(String expirationDate) throws PkiException {
        checkDate(expirationDate);
        this.expirationDate = expirationDate;
        this.tbs = null;
    }

    /**
     * Values above 255 switch to the two-byte form; see encodeKeyUsage.
     */
    public void setKeyUsage(int keyUsage) {
        this.keyUsage = keyUsage;
        this.tbs = null;
    }

    public void setPublicKey(ECCPublicKey publicKey) {
        this.publicKey = publicKey;
        this.tbs = null;
    }

    /**
     * Accepts 1 to 16 bytes, written later with a single length byte.
     */
    public void setSerialNumber(byte[] sn) throws PkiException {
        if (sn.length < 1 || sn.length > 16) {
            throw new PkiException("the length of Certificate Serial Number must be 1-16");
        }
        this.sn = sn;
        this.tbs = null;
    }

    /**
     * Accepts 1 to 16 bytes, written later with a single length byte after the 5F 20 tag.
     */
    public void setSubjectIdentifier(byte[] subjectId) throws PkiException {
        if (subjectId.length < 1 || subjectId.length > 16) {
            throw new PkiException("the length of Subject Identifier must be 1-16");
        }
        this.subjectId = subjectId;
        this.tbs = null;
    }

    /**
     * Requires all mandatory fields. The result becomes the value getEncode returns, and the tbs
     * stays cached. issuerPublicKey is the public key of the signer's key pair.
     */
    public byte[] sign(Signable signable, ECCPublicKey issuerPublicKey, AlgorithmIdentifier algorithmIdentifier) throws PkiException {
        // Fails before any signing if a mandatory field is missing.
        checkData();
        byte[] tbsEncode = getTbsEncode();
        // The signer returns a DER ECDSA-Sig-Value. It is stored as raw r and s, each sized from
        // the issuer's public key bits, and verify wraps it back into DER.
        this.signatureValue = toR_SSignValue(issuerPublicKey.getBits(), signable.sign(algorithmIdentifier, tbsEncode, 0, tbsEncode.length));
        // Sized by getSignLength. The outer length written next covers tbs plus the whole
        // signature TLV.
        byte[] encoded = new byte[getSignLength(tbsEncode, this.signatureValue)];
        encoded[0] = Byte.MAX_VALUE;
        encoded[1] = 33;
        // With the 217-byte example from getSignLength, this writes 81 D9 and returns 2, so tbs
        // starts at offset 4.
        int encodeLength = 2 + encodeLength(encoded, 2, tbsEncode.length + 2 + getLengthEncodeLength(this.signatureValue.length) + this.signatureValue.length);
        System.arraycopy(tbsEncode, 0, encoded, encodeLength, tbsEncode.length);
        int length = encodeLength + tbsEncode.length;
        encoded[length] = 95;
        encoded[length + 1] = 55;
        int encodeLength2 = length + 2 + encodeLength(encoded, length + 2, this.signatureValue.length);
        System.arraycopy(this.signatureValue, 0, encoded, encodeLength2, this.signatureValue.length);
        this.encodeValue = encoded;
        return encoded;
    }

    /**
     * Rebuilds the DER signature from the stored raw r and s, then checks it over getTbsEncode
     * with the given key and returns the verifier's result. It throws when no signature exists,
     * that is, when the certificate was neither parsed nor signed.
     */
    public boolean verify(Verifible verifible, PublicKey publicKey, AlgorithmIdentifier algorithmIdentifier) throws PkiException {
        if (this.signatureValue != null) {
            ECDSASigValue value = ECDSASigValue.decodeNonASN1(this.signatureValue);
            byte[] tbsEncode = getTbsEncode();
            return verifible.verify(publicKey, algorithmIdentifier, tbsEncode, 0, tbsEncode.length, value.getASN1Object().encode());
        }
        throw new PkiException("signature is null");
    }
}
