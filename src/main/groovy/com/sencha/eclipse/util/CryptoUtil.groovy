/*
 * Provides RSA helpers for license data. It builds a fixed public key from a hard-coded modulus
 * and exponent 65537, and it loads a PKCS#8 DER private key from a file. It signs and verifies
 * strings with SHA1withRSA, and Base64 wrappers sit on both sides. Both sides hash data.getBytes()
 * in the platform default charset, so signer and verifier must share it. An MD5 hex digest of a
 * char array rounds out the helpers.
 */
package com.sencha.eclipse.util

import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec

import org.apache.commons.net.util.Base64

public class CryptoUtil {

    //~ LICENSE VERIFICATION ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    public static PublicKey getLicensePublicKey() {
        //the public key
        BigInteger keyInt = new BigInteger(
            "26985764232362785602330542149791814193734436263596087172386284091470409902405231062842474606662234644554418342421773746167896575389112885476110934519743778175202668864287847359420518083784025025910582915170436759164698278114312410166343246191336543635577147083562272412485461329225722544247745110728979394572472540681610514883052658165216730442631644015319073283995551357785607114324253949437267900099779622925747065139362947848016177056514455673541947787758294420771617234551046928305504071142677932353184916047493846385974066929838865874590643607505874607206522349968629510532907604847510588604030070919861853066013")
        
        try {
            // Any failure prints the stack trace and returns null, and verifyBase64Signature then
            // throws on that null key.
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(keyInt, new BigInteger("65537")))
        } catch(Exception e) {
            e.printStackTrace()
            return null
        }
    }

    public static PrivateKey getLicensePrivateKey(String path) {
        //get a file with DER encoded private key
        File pkFile = new File(path)

        if(pkFile.exists()) {
            // A missing file gives null. Unlike the public key, bad key bytes or an unknown
            // algorithm throw here instead of giving null.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkFile.getBytes())
            KeyFactory keyFactory = KeyFactory.getInstance("RSA")
            PrivateKey pk = keyFactory.generatePrivate(keySpec)
            return pk
        }


        return null
    }

    public static boolean verifyBase64Signature(String data, PublicKey key, String base64EncodedSig) {
        // A null key throws before the other arguments are checked. Empty data or an empty
        // signature then returns false.
        if(!key) throw new RuntimeException("Public key for License not found!")

        if(data && key && base64EncodedSig) {
            byte[] decodedSig = Base64.decodeBase64(base64EncodedSig)
            return verifySignature(data, key, decodedSig)
        } else {
            return false
        }
    }

    /**
     * @param data data to verify
     * @param key public key used to verify the signature
     * @param signature signature bytes of the data
     *
     * @return true if the signature was made with the private key associated with key
     */
    public static boolean verifySignature(String data, PublicKey key, byte... signature) {
        try {
            // Any exception, such as a malformed signature or an unusable key, gives false, so
            // callers cannot tell an error from a mismatch.
            Signature signer = Signature.getInstance("SHA1withRSA")
            signer.initVerify(key)
            signer.update(data.getBytes())
            return signer.verify(signature)
        } catch(Exception ex) {
            return false
        }
    }

    public static String signBase64(String data, PrivateKey key, boolean isChunked) {
        byte[] sig = sign(data, key)
        // Groovy truth treats both null and an empty array as failure, giving null. isChunked
        // makes the encoder insert line separators into the output.
        if(sig) {
            return Base64.encodeBase64String(sig, isChunked)
        } else {
            return null
        }
    }

    public static String signBase64(String data, PrivateKey key) {
        // Chunked output is the default.
        return signBase64(data, key, true)
    }

    /**
     * @param data data to sign
     * @param key private key used to sign
     *
     * @return signature bytes of the data, or null if signing fails
     */
    public static byte[] sign(String data, PrivateKey key) {
        try {
            // Uses the same algorithm as verifySignature, so signatures from here verify there.
            Signature signer = Signature.getInstance("SHA1withRSA")
            signer.initSign(key)
            signer.update(data.getBytes())
            return signer.sign()
        } catch(Exception ex) {
            return null
        }
    }

    public static byte[] convertCharToByte(char... c) {
        byte[] b = new byte[c.length]
        for(int i = 0; i < b.length; i++) {
            // The cast keeps only the low 8 bits, so 'é' (0xE9) stays 0xE9 while 'Ā' (0x100)
            // becomes 0x00. Chars above 0xFF can therefore collide.
            b[i] = (byte) c[i]
        }
        return b
    }

    public static String md5Sum(char... c) {
        byte[] bytes = convertCharToByte(c)
        byte[] convertedBytes = MessageDigest.getInstance("MD5").digest(bytes)
        StringBuffer sb = new StringBuffer()
        for (byte b: convertedBytes) {
            // Masking with 0xff stops negative bytes from printing as long ffff… strings, so byte
            // -1 prints "ff". The result is always 32 hex chars.
            sb.append(String.format("%02x", b&0xff))
        }
        return sb.toString()
    }


}
