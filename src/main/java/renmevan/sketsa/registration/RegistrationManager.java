/*
 * Keeps the application's registration state and drives the unregistered experience. It checks a
 * stored serial by Base64-decoding it and decrypting it with an embedded RSA public key. When that
 * fails, it loads a watermark image, starts a repeating reminder timer and counts evaluation days
 * from the start time kept in RegistrationOptions. The single instance is created lazily under a
 * lock, and its constructor runs the whole check once. verify also writes the evaluation length
 * into the expired field, which checkRegistration, getExpiredMillis and ReminderDialog read
 * afterwards.
 */
package renmevan.sketsa.registration;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.swing.Timer;

import renmevan.sketsa.Application;
import renmevan.util.Base64;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;

public final class RegistrationManager {
    
    /** The singleton instance */
    private static RegistrationManager instance = null;
    /** flags */
    private boolean registered = false;
    private Image unregisteredImage;
    private Timer registrationTimer;
    /**
     * Evaluation length in days. It stays 30 unless a verified serial supplies another number, and
     * it becomes -999 for a serial marked none.
     */
    private int expired = 30; // days
    
    /** Return the singleton instance */
    public static synchronized RegistrationManager getInstance() {
        if (instance == null) {
            instance = new RegistrationManager();
        }

        return instance;
    }
    
    /**
     * Creates a new instance of RegistrationManager
     */
    private RegistrationManager() {
        registered = false;
        RegistrationOptions opts = RegistrationOptions.getInstance();
        // Because checkExpired is true here, a serial carrying a positive day count is not
        // registered at startup. So is one with no expired marker at all, since the default 30
        // then remains.
        registered = isValid(opts.getSerialNumber(), true);
        if (!registered) {
            try {
                // Resets the evaluation start time only when the build changed or the stored time
                // is missing or in the future; see RegistrationOptions.updateMillis.
                opts.updateMillis(false);
            } catch (Exception ex) {
                // ignore
            }
            try {
                unregisteredImage = ImageIO.read(getClass().getResource("/renmevan/sketsa/registration/unregistered.png"));
            } catch (Exception ex) {
                unregisteredImage = null;
            }
            
            // The Swing timer fires every ten minutes on the event dispatch thread. Coalescing
            // merges ticks that pile up while a handler blocks.
            registrationTimer = new Timer(10 * 60 * 1000, // 10 minutes
                                          new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    if (registered) {
                        return;
                    } else {
                        showReminder();
                    }
                }
            });

            registrationTimer.setCoalesce(true);
            registrationTimer.setRepeats(true);
            registrationTimer.start();
        }
    }
    
    /**
     * Returns false for a null serial and for any exception from decoding or decryption. With
     * checkExpired set, a serial that verifies is still rejected while expired is positive.
     */
    private boolean isValid(String serialNo, boolean checkExpired) {
        boolean valid = false;
        if (serialNo == null) {
            return valid;
        }
        
        try {
            valid = verify(serialNo);
            if (checkExpired && expired > 0) { // evaluation
                valid = false;
            }
        } catch (Exception ex) {
            valid = false;
        }
        return valid;
    }
    
    /**
     * Line breaks are removed so a serial pasted over several lines decodes as one Base64 string.
     * The result is accepted only if the decrypted text starts with the product prefix.
     */
    private boolean verify(String serialNo) throws Exception {
        boolean valid = false;
        String license = serialNo.replaceAll("\\r|\\n","");  // remove CR and LF
        // RSA public key used to decrypt the serial number
        StringBuilder sbPub = new StringBuilder();
        sbPub.append("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtcH0VCGmf+uYUg75");
        sbPub.append("NQ2UScnQ+TICWfYvz1HMBWXWFchsmW3DYFOs+is0+W3rAdWXdLjSu/2R");
        sbPub.append("pDAaa2dS/ZTqIP3BgXalJ2qA4i4sx3y/cHNhJ00ZgoZMUemMJwmxMGhK");
        sbPub.append("FInoIUMxYn8dj5Rkc+bRwn1PjsyKYQlygmn2lr8dENTMTfTPxfog9eqd");
        sbPub.append("Tn3QWbzl6/TmwOK+SvOSQRF69yvTRQU3CoJT9+4CrLuhgAUFvcq+Ak5Q");
        sbPub.append("P0A4PuU4QaDKg4EmvwU7XwjX9qSqSINT/T6q1Oqu6pAPNEz/+DtC46vc");
        sbPub.append("aq4Qj/9fiE5jwOvukKnZoWmgHt0IDC1lHJnd4cW2SOKaAwIDAQAB");
        
        KeyFactory keyFac = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFac.generatePublic(
                new X509EncodedKeySpec(Base64.decode(sbPub.toString())));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pubKey);
        byte[] outByte = cipher.doFinal(Base64.decode(license));
        String out = new String(outByte);
        if (out.startsWith("Sketsa SVG Editor")) {
            valid = true;
            // text after "expired" holds the evaluation days or "none"
            int index = out.lastIndexOf("expired");
            if (index > 0) {
                out = out.substring(index + 8, out.length());
                if (out.toLowerCase().equals("none")) {
                    expired = -999;
                } else {
                    expired = Integer.parseInt(out);
                }
            }
        }

        return valid;
    }
    
    public boolean register(String name, String serialNo) {
        
        // Expiry is not checked here, so serials with day counts are accepted and stored. The next
        // startup checks them again with checkExpired true.
        if (!isValid(serialNo, false)) {
            return false;
        }
        
        RegistrationOptions opts = RegistrationOptions.getInstance();
        opts.setRegistrationName(name);
        opts.setSerialNumber(serialNo);
        // Forcing updateMillis restarts the day count. updateChecked records the registration time
        // that getElapsedChecked reads.
        opts.updateMillis(true);
        opts.updateChecked();
        unregisteredImage = null;
        registered = true;
        // Once the timer is stopped and set to null, showReminder finds no timer to restart.
        if (registrationTimer != null) {
            registrationTimer.stop();
            registrationTimer = null;
        }
        
        return true;
    }
    
    /**
     * Only the stored serial and the flag change; the timer and the watermark image keep their
     * current state.
     */
    public void unRegister() {
        RegistrationOptions opts = RegistrationOptions.getInstance();
        opts.setSerialNumber(null);
        registered = false;
    }
    
    public void paintUnregisteredImage(Component component, Graphics g) {
        if(registered) {
            return;
        }
        
        if (unregisteredImage == null) {
            return;
        }
        
        // Draws the watermark 2 pixels from the top-left of the graphics context, with the
        // component serving as the image observer.
        g.drawImage(unregisteredImage, 2, 2, component);
    }
    
    /**
     * Registered users pass at once. Otherwise the modal reminder is shown first, and the result
     * is false only when elapsed days exceed the evaluation length: with 30, day 30 still passes
     * and day 31 fails with an expiry message.
     */
    public synchronized boolean checkRegistration() {
        boolean result = true;
        if (registered) {
            return result;
        }

        showReminder();
        int day = getElapsedDays();
        if (day > expired) {
            result = false;
            String msg = NbBundle.getMessage(RegistrationManager.class, "MSG_EvaluationExpired");
            NotifyDescriptor descriptor = new NotifyDescriptor.Message(msg, NotifyDescriptor.INFORMATION_MESSAGE);
            DialogDisplayer.getDefault().notify(descriptor);
        }
        
        return result;
    }    
    
    public synchronized void showReminder() {
        if (registered) {
            return;
        }
        
        if (Application.isBeta()) {
            return;
        }
        
        // Stopping the timer while the modal dialog blocks keeps ticks from queuing another
        // reminder. The restart afterwards begins a fresh ten-minute wait from the moment the
        // dialog closes.
        if (registrationTimer != null) {
            registrationTimer.stop();
        }
        Frame owner = WindowManager.getDefault().getMainWindow();
        ReminderDialog dialog = new ReminderDialog(owner, true);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
        if (registrationTimer != null) {
            registrationTimer.restart();
        }
    }
    
    public void showBetaNotice() {
        if (!Application.isBeta()) {
            return;
        }
        Frame owner = WindowManager.getDefault().getMainWindow();
        BetaVersionPane.showDialog(owner);
    }

    public int getElapsedDays() {
        RegistrationOptions opts = RegistrationOptions.getInstance();
        long millis = opts.getMillis();
        long now = System.currentTimeMillis();
        // Integer division truncates, so 2.9 days since the start counts as 2.
        int elapsed = (int) ((now - millis) / (1000 * 60 * 60 * 24));
        return elapsed;
    }

    public int getElapsedChecked() {
        // Returns -1 for an unregistered user. Otherwise it counts the days since the time
        // recorded by updateChecked, truncated the same way as getElapsedDays.
        int elapsed = -1;
        if (!registered) {
            return elapsed;
        }
        
        RegistrationOptions opts = RegistrationOptions.getInstance();
        long checked = opts.getChecked();
        long now = System.currentTimeMillis();
        elapsed = (int) ((now - checked) / (1000 * 60 * 60 * 24));
        return elapsed;
    }
    
    public long getExpiredMillis() {
        RegistrationOptions opts = RegistrationOptions.getInstance();
        // The long literal keeps the product in long arithmetic. With expired at 30 this is the
        // start time plus 2,592,000,000 ms; the -999 of an unlimited serial puts the result before
        // the start.
        return opts.getMillis() + (86400000L * expired);
    }
    
}
