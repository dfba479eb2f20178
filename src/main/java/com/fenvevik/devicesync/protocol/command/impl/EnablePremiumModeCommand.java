/*
 * Builds a request whose payload starts with bytes 4 and 17. When a usable key is set, the payload
 * is followed by a 16-byte block derived from that key. setKey stores the hex key and rebuilds the
 * packet at once. buildPacket permutes the 8 key bytes into one 16-byte block, then encrypts it
 * with AES in ECB mode without padding under CryptoKeys.aesKey. With no key, or a key that does
 * not decode to exactly 8 bytes, the payload is just the two header bytes.
 */
package com.fenvevik.devicesync.protocol.command.impl;

import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.util.BleUtil;
import com.fenvevik.devicesync.util.CryptoKeys;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EnablePremiumModeCommand extends AbstractCommand {
    /**
     * Empty by default, so the packet built by the constructor holds only the two header bytes.
     */
    private String key = "";

    public EnablePremiumModeCommand() {
        this.buildPacket();
    }

    private void buildPacket() {
        byte[] payload = new byte[]{4, 17};
        if(!this.key.isEmpty()) {
            byte[] byteKey = BleUtil.hexToBytes(this.key);
            if(byteKey.length == 8) {
                // permute always returns 16 bytes, exactly one AES block, which the no-padding
                // cipher requires.
                byteKey = this.permute(byteKey);
                byteKey = this.encrypt(byteKey);
                // size is 16 after a successful encryption, giving an 18-byte payload.
                int size = byteKey.length;
                payload = new byte[size + 2];
                payload[0] = 4;
                payload[1] = 17;
                System.arraycopy(byteKey, 0, payload, 2, size);
            }
        }

        this.parse(payload, false);
    }

    public void setKey(String key) {
        this.key = key;
        this.buildPacket();
    }

    // Rearranges the 8 key bytes into a 16-byte block made of two identical halves
    public byte[] permute(byte[] key) {
        byte[] ret = new byte[16];
        byte[] reversedKey = BleUtil.reverseBytes(key);
        if(reversedKey != null) {
            // With r the reversed key, ret holds r[2..3], r[4..7], r[0..1], and then those 8 bytes
            // again; key 00 01 02 03 04 05 06 07 gives 05 04 03 02 01 00 07 06 twice.
            System.arraycopy(reversedKey, 2, ret, 0, 2);
            System.arraycopy(reversedKey, 4, ret, 2, 4);
            System.arraycopy(reversedKey, 0, ret, 6, 2);
            System.arraycopy(ret, 0, ret, 8, 8);
        }

        return ret;
    }

    public byte[] encrypt(byte[] key) {
        try {
            // ECB with NoPadding accepts only input whose length is a multiple of 16 bytes; the
            // 16-byte permuted block meets that.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec skeySpec = new SecretKeySpec(CryptoKeys.aesKey, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(key);
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
            return key;
        }
    }

    @Override
    public DeviceCommand getCommandType() {
        return DeviceCommand.ENABLE_PREMIUM_MODE;
    }

    public String getKey() {
        return this.key;
    }
}
