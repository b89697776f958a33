/*
 * Loads licensing properties only after checking that two classpath resources come from a jar
 * whose entry signers carry certificate paths matching fixed subject and issuer names.
 * verifyLicense drives the flow: verifyResource turns each resource URL into a jar file,
 * verifySignedResource reads that entry, and verifyCertPath checks each of its signers' paths. The
 * first resource is parsed as an X.509-encoded RSA public key after the provider named in
 * bcClassName is registered. The second is read as Base64 text, decrypted block by block with that
 * key, and loaded as Properties. Handled failures return null, and reasons are logged only when
 * the verbose system property is set.
 */
package com.solritra.common.lib;

import com.solritra.common.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.CodeSigner;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

@SuppressWarnings("unused")
public final class CertReader
{
    /**
     * Provider class loaded by reflection and registered by insureProviderAvailable when no
     * installed provider has exactly this class name.
     */
    private static String bcClassName = "org.bouncycastle.jce.provider.BouncyCastleProvider";
    /**
     * Provider name passed to Cipher.getInstance in decrypt, so that provider must be registered
     * before decrypt runs.
     */
    private static String bcJCEProvider = "BC";
    /**
     * Serves both as the Cipher transformation in decrypt and as the KeyFactory algorithm for the
     * app key; with no mode or padding named, the provider's defaults apply.
     */
    private static String bcAlgorithmModePadding = "RSA";
    /**
     * Resource holding the X.509-encoded public key, looked up from the classpath root with a
     * leading slash.
     */
    private static final String APPKEYNAME = "brickstappkey.bin";
    /**
     * Resource holding the Base64 text of the encrypted license properties.
     */
    private static final String CUSTKEYNAME = "customerappkey.txt";

    /**
     * Registers the provider only if no installed provider's class name equals providerClassname
     * exactly. It tries the requested 1-based position first and then each later position up to
     * 49, stopping at the first positive result. If none succeeds it throws. The class needs a
     * public no-argument constructor for newInstance.
     */
    private static void insureProviderAvailable(String providerClassname, int position)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        Provider[] providers = Security.getProviders();
        boolean found = false;
        for (Provider p : providers)
        {
            if (p.getClass().getName().equals(providerClassname))
            {
                found = true;
                break;
            }
        }

        if (!found)
        {
            Provider newProvider = (Provider) Class.forName(providerClassname).newInstance();
            int result = Security.insertProviderAt(newProvider, position);
            // A negative result means no insertion took place, so later positions are tried in
            // turn.
            if (result<0)
            for (int i = position+1; i<50; i++)
            {
                result = Security.insertProviderAt(newProvider, i);
                if (result>0) break;
            }
            if (result<0)
                throw new RuntimeException("Can't insert provider '"+providerClassname
                                           +"' at position (or greater): "+Integer.toString(position));
        }
    }

    /**
     * Returns a Cipher from the named provider when one is given, otherwise from the first
     * installed provider that supports the transformation; an empty or null transformation is
     * rejected before any lookup.
     */
    private static Cipher getCipher(String jceProvider, String algorithmModePadding)
        throws NoSuchProviderException,
               NoSuchAlgorithmException,
               NoSuchPaddingException
    {
        Cipher cipher = null;
        if (algorithmModePadding == null || algorithmModePadding.length() == 0)
        {
            throw new IllegalArgumentException("AlgorithmModePadding is missing");
        }
        if (jceProvider != null && jceProvider.length() > 0)
        {
            cipher = Cipher.getInstance(algorithmModePadding, jceProvider);
        }
        else
        {
            cipher = Cipher.getInstance(algorithmModePadding);
        }
        return cipher;
    }

    /**
     * Reads the stream to its end into memory and decodes the bytes as an X.509
     * SubjectPublicKeyInfo for the given algorithm; the stream is left open for the caller to
     * close.
     */
    private static PublicKey getPublicKeyFromStream(InputStream is, String algorithm)
        throws IOException, NoSuchAlgorithmException, InvalidKeySpecException
    {
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        byte[] bbuf = new byte[512];
        while (true)
        {
            int cc = is.read(bbuf);
            if (cc == -1) break;
            bais.write(bbuf, 0, cc);
        }
        byte[] keyBytes = bais.toByteArray();
        X509EncodedKeySpec spec = new X509EncodedKeySpec( keyBytes );
        KeyFactory kf = KeyFactory.getInstance( algorithm );
        return kf.generatePublic( spec );
    }

    /**
     * Reads the whole stream as text in the platform default charset and returns null instead of
     * throwing if reading fails. Closing the reader in finally also closes the given stream.
     */
    private static String getStreamAsString(InputStream is)
    {
        StringBuffer buf = new StringBuffer();
        InputStreamReader isr = null;
        try
        {
            isr = new InputStreamReader(is);
            char[] cbuf = new char[512];
            while (true)
            {
                int cc = isr.read(cbuf);
                if (cc == -1) break;
                buf.append(cbuf, 0, cc);
            }
        }
        catch (Exception x)
        {
            x.printStackTrace();
            return null;
        }
        finally
        {
            if (isr != null)
            {
                try { isr.close(); }
                catch (Exception x) { x.printStackTrace(); }
            }
        }
        return buf.toString();
    }

    /**
     * Splits the input into length-prefixed blocks, decrypts each with the public key through the
     * provider and transformation in the static fields, and concatenates the clear text. Null or
     * empty input is returned unchanged, and a null key is rejected only after that check.
     */
    private static byte[] decrypt(byte[] encrypted, PublicKey pubKey)
        throws IOException,
               InvalidKeyException,
               IllegalBlockSizeException,
               BadPaddingException,
               NoSuchProviderException,
               NoSuchAlgorithmException,
               NoSuchPaddingException
    {
        Cipher cipher = null;

        if (encrypted == null || encrypted.length == 0)
        {
            return encrypted;
        }

        if (pubKey == null)
        {
            throw new IllegalArgumentException("Decrypt needs a valid public key");
        }

        cipher = getCipher(bcJCEProvider, bcAlgorithmModePadding);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int ptr = 0;
        int input_length = encrypted.length;

        // Each block is preceded by its length as a 4-byte big-endian int.
        while (ptr < input_length)
        {
            // Each byte is masked with 0xFF so sign extension cannot corrupt the length; bytes 00
            // 00 01 00 give 256, so the block spans the next 256 bytes and ptr advances by 260 in
            // total.
            int blen = (encrypted[ptr] & 0xFF) << 24;
            blen += (encrypted[ptr+1] & 0xFF) << 16;
            blen += (encrypted[ptr+2] & 0xFF) << 8;
            blen += (encrypted[ptr+3] & 0xFF);
            ptr = ptr + 4;
            // The cipher is initialised again for every block, so each block is decrypted as its
            // own doFinal unit.
            cipher.init(Cipher.DECRYPT_MODE, pubKey);
            byte[] cleartext = cipher.doFinal(encrypted, ptr, blen);
            ptr = ptr + blen;
            baos.write(cleartext);
        }
        return baos.toByteArray();
    }

    /**
     * Accepts a signer path only by comparing names returned by getName() against fixed lists. The
     * path must hold three or four certificates, each issued by the next one's subject, and the
     * last must be self-issued. Only names are compared here.
     */
    @SuppressWarnings("unchecked")
    private static boolean verifyCertPath(CertPath certPath, boolean verbose)
    {
        List<X509Certificate> certList = (List<X509Certificate>) certPath.getCertificates();

        // Three-certificate case: index 0 must carry the fixed leaf subject, 1 its issuer, and 2 a
        // root whose subject and issuer are the same entry.
        if (certList.size() == 3)
        {
            // Entries are in the RFC 2253 form that getName() returns, so commas inside a value
            // must stay escaped with a backslash or equals() will fail.
            String[] valid_cert_subjects = {
                "CN=Northwind Labs\\, Inc.,OU=Engineering,O=Northwind Labs\\, Inc.,L=Springfield,ST=Example State,C=US",
                "CN=Thawte Code Signing CA,O=Thawte Consulting (Pty) Ltd.,C=ZA",
                "1.2.840.113549.1.9.1=#16197072656d69756d2d736572766572407468617774652e636f6d,CN=Thawte Premium Server CA,OU=Certification Services Division,O=Thawte Consulting cc,L=Cape Town,ST=Western Cape,C=ZA"
            };

            X509Certificate cert0 = certList.get(0);
            X509Certificate cert1 = certList.get(1);
            X509Certificate cert2 = certList.get(2);

            String sub0 = cert0.getSubjectX500Principal().getName();
            String iss0 = cert0.getIssuerX500Principal().getName();
            String sub1 = cert1.getSubjectX500Principal().getName();
            String iss1 = cert1.getIssuerX500Principal().getName();
            String sub2 = cert2.getSubjectX500Principal().getName();
            String iss2 = cert2.getIssuerX500Principal().getName();

            if (valid_cert_subjects[0].equals(sub0)
                &&
                valid_cert_subjects[1].equals(iss0)
                && valid_cert_subjects[1].equals(sub1)
                    &&
                    valid_cert_subjects[2].equals(iss1)
                    && valid_cert_subjects[2].equals(sub2)
                        &&
                        valid_cert_subjects[2].equals(iss2))
            {
                return true;
            }
            else
            {
                // Only subjects are logged, even when the mismatch was in an issuer.
                if (verbose)
                {
                    Log.println("LICENSE: INVALID CERT PATH");
                    Log.println("LICENSE: CERT0: "+sub0);
                    Log.println("LICENSE: CERT1: "+sub1);                 
                    Log.println("LICENSE: CERT2: "+sub2);                 
                }
            }

        }

        // Four-certificate case: the same chaining rule applies with one more intermediate, and
        // the last entry serves as issuer of the third certificate and as the fourth's own subject
        // and issuer.
        if (certList.size() == 4)
        {
            String[] valid_cert_subjects = {
                "CN=Northwind Labs\\, Inc.,OU=Engineering,O=Northwind Labs\\, Inc.,L=Springfield,ST=Example State,C=US",
                "CN=Thawte Code Signing CA - G2,O=Thawte\\, Inc.,C=US",
                "CN=thawte Primary Root CA,OU=(c) 2006 thawte\\, Inc. - For authorized use only,OU=Certification Services Division,O=thawte\\, Inc.,C=US",
                "1.2.840.113549.1.9.1=#16197072656d69756d2d736572766572407468617774652e636f6d,CN=Thawte Premium Server CA,OU=Certification Services Division,O=Thawte Consulting cc,L=Cape Town,ST=Western Cape,C=ZA"
            };

            X509Certificate cert0 = certList.get(0);
            X509Certificate cert1 = certList.get(1);
            X509Certificate cert2 = certList.get(2);
            X509Certificate cert3 = certList.get(3);

            String sub0 = cert0.getSubjectX500Principal().getName();
            String iss0 = cert0.getIssuerX500Principal().getName();
            String sub1 = cert1.getSubjectX500Principal().getName();
            String iss1 = cert1.getIssuerX500Principal().getName();
            String sub2 = cert2.getSubjectX500Principal().getName();
            String iss2 = cert2.getIssuerX500Principal().getName();
            String sub3 = cert3.getSubjectX500Principal().getName();
            String iss3 = cert3.getIssuerX500Principal().getName();

            if (valid_cert_subjects[0].equals(sub0)
                &&
                valid_cert_subjects[1].equals(iss0)
                && valid_cert_subjects[1].equals(sub1)
                    &&
                    valid_cert_subjects[2].equals(iss1)
                    && valid_cert_subjects[2].equals(sub2)
                        &&
                        valid_cert_subjects[3].equals(iss2)
                        && valid_cert_subjects[3].equals(sub3)
                            &&
                            valid_cert_subjects[3].equals(iss3))                             
            {
                return true;
            }
            else
            {
                if (verbose)
                {
                    Log.println("LICENSE: INVALID CERT PATH");
                    Log.println("LICENSE: CERT0: "+sub0);
                    Log.println("LICENSE: CERT1: "+sub1);                 
                    Log.println("LICENSE: CERT2: "+sub2);                 
                    Log.println("LICENSE: CERT3: "+sub3);                 
                }
            }

        }

        // Reached for any path length other than 3 or 4, and after a mismatch in either branch.
        return false;
    }
                                         

    /**
     * Opens the jar with verification on, finds the entry whose name equals resourceName, reads it
     * to the end, and returns true as soon as one of its signers' paths passes verifyCertPath. A
     * missing or unsigned entry, no passing path, or any exception gives false, and both streams
     * are closed in finally.
     */
    private static boolean verifySignedResource(File jarFile, String resourceName, boolean verbose)
    {
        if (verbose) Log.println("LICENSE: VERIFY SIGNATURE OF: "+resourceName+" IN "+jarFile.getAbsolutePath());
        FileInputStream fis = null;
        JarInputStream jis = null;
        try
        {
            fis = new FileInputStream(jarFile);
            jis = new JarInputStream(fis, true);
            byte[] bbuf = new byte[512];
            int cc = 0;
            JarEntry je = null;
            // Names are compared exactly, so resourceName must not carry a leading slash; if the
            // loop ends without a match, je is null.
            while ((je = jis.getNextJarEntry()) != null)
            {
                String jeName = je.getName();
                if (resourceName.equals(jeName))
                {
                    break;
                }
            }
            if (je == null)
            {
                if (verbose) Log.println("LICENSE ERROR: UNABLE TO FIND "+resourceName+" IN "+ jarFile.getAbsolutePath());
                return false;
            }
            // The entry must be read fully before its signers are available.
            while (true)
            {
                cc = jis.read(bbuf);
                if (cc == -1) break;
            }

            // A null result means the entry is not covered by any signature in the jar.
            CodeSigner[] signers = je.getCodeSigners();
            if (signers == null)
            {
                if (verbose) Log.println("LICENSE ERROR: RESOURCE NOT SIGNED: "+resourceName+" IN "+
                                         jarFile.getAbsolutePath());
                return false;
            }

            for (CodeSigner cs : signers)
            {
                CertPath cpath = cs.getSignerCertPath();
                if (verifyCertPath(cpath, verbose) == true)
                {
                    return true; // We verified a signature.
                }
            }
            if (verbose)
                Log.println("LICENSE ERROR: NO VALID CERT PATH FOR: "+resourceName+" IN "
                    +jarFile.getAbsolutePath());

            return false; // No valid cert path verified a signature.
        }
        catch (Exception x)
        {
            if (verbose) 
                Log.println("LICENSE ERROR: "+x.getMessage());
            return false;
        }
        finally
        {
            if (jis != null)
            {
                try
                {
                    jis.close();
                }
                catch (Exception x)
                {
                    if (verbose) 
                        Log.println("LICENSE ERROR (CLOSING JAR FILE): "+x.getMessage());
                }
            }
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Exception x)
                {
                    if (verbose) 
                        Log.println("LICENSE ERROR (CLOSING FILE): "+x.getMessage());
                }
            }
        }
    }

    /**
     * Locates the jar that the classpath resource comes from by turning its jar:, wsjar: or zip:
     * URL into a file URI, then checks that entry's signature. A resource served from a directory
     * or another scheme returns false.
     */
    private static boolean verifyResource(String resourceName, boolean verbose)
    {
        String appKey = CertReader.class.getResource("/"+resourceName).toString();
        String appkeyPrefix = null;
        if (appKey.startsWith("jar:"))
        {
            appkeyPrefix = "jar:";
        }
        else if (appKey.startsWith("wsjar:"))
        {
            appkeyPrefix = "wsjar:";
        }
        else if (appKey.startsWith("zip:"))
        {
            appkeyPrefix = "zip:";
        }
        else
        {
            if (verbose) Log.println("LICENSE ERROR: APP KEY NOT IN SIGNED JAR: "+appKey);
            return false;
        }

        // Chop off the jar's url prefix, and get the filename.
        String jarname = appKey.substring(appkeyPrefix.length());
        // For jar:file:/opt/app/lib.jar!/x.bin, removing the prefix leaves
        // file:/opt/app/lib.jar!/x.bin, and cutting at the first '!' leaves file:/opt/app/lib.jar.
        int bangidx = jarname.indexOf("!");
        jarname = jarname.substring(0, bangidx);
        // Spaces are percent-encoded so the URI constructor accepts such paths; other characters
        // it rejects lead to the false return below.
        jarname = jarname.replaceAll(" ", "%20");
        // A file: scheme is added when absent because File(URI) accepts only file URIs.
        if (!jarname.startsWith("file:"))
        {
            jarname = "file:"+jarname;
        }
        URI fileURI = null;
        try
        {
            fileURI = new URI(jarname);
        }
        catch (Exception e1)
        {
            if (verbose) Log.println("LICENSE ERROR: "+e1.getMessage());
            if (verbose) Log.println("LICENSE ERROR: CANNOT FIND SIGNED JAR: "+appKey);
            return false;
        }
        File jarfile = new File(fileURI);
        if (!jarfile.exists())
        {
            if (verbose) Log.println("LICENSE ERROR: SIGNED JAR DOES NOT EXIST: "+jarfile.getAbsolutePath());
            return false;
        }
       if (!verifySignedResource(jarfile, resourceName, verbose))
       {
           if (verbose) Log.println("LICENSE ERROR: UNABLE TO VERIFY APP KEY");
           return false;
       }
        return true;
    }

    /*
      verifyLicense will verify that the jvm can read the secure appkey,
      and that the customer-specific appkey is valid and that it can be
      decrypted with the secure appkey.

      Each of the keys are signed by an authority (certificate) that is
      signed by another authority. The entire signing path must be
      verified before a key is accepted.

      To access the customer-specific licensing information, call
      CertReader.verifyLicense, which will return a Properties object
      (or null).
     */
    public static Properties verifyLicense()
    {
        boolean verbose = false;
        // Verbose logging turns on only when this system property equals "verbose", ignoring case;
        // otherwise failures return null without logging.
        String logVerbose = System.getProperty("com.solritra.common.lib.CertReader.Logging");
        if (logVerbose != null && "verbose".equalsIgnoreCase(logVerbose))
        {
            verbose = true;
        }
        // Each key's signature check comes before the key is read, and a failed check ends the
        // call with null.
        if (!verifyResource(APPKEYNAME, verbose))
           return null;
        InputStream appkeyStream = null;
        PublicKey pubkey = null;
        try
        {
            appkeyStream = CertReader.class.getResourceAsStream("/"+APPKEYNAME);
            // Registered before the key is parsed, because decrypt later asks for its cipher from
            // this provider by name.
            insureProviderAvailable(bcClassName, 2);
            pubkey = getPublicKeyFromStream(appkeyStream, bcAlgorithmModePadding);
        }
        catch (Exception e)
        {
            if (verbose) Log.println("LICENSE ERROR: READING APP KEY: "+e.getMessage());
            return null;
        }
        finally
        {
            if (appkeyStream != null)
            {
                try
                {
                    appkeyStream.close();
                }
                catch (Exception x)
                {
                    if (verbose) Log.println("LICENSE ERROR: CLOSING APP KEY: "+x.getMessage());
                }
            }
        }

        // The customer key goes through the same signature and name checks, and only after the app
        // key has been parsed.
        if (!verifyResource(CUSTKEYNAME, verbose))
           return null;
        InputStream lickeyStream = null;
        String base64key = null;
        try
        {
            lickeyStream = CertReader.class.getResourceAsStream("/"+CUSTKEYNAME);
            // getStreamAsString reports read failures as null rather than throwing, so this try
            // needs no catch, only finally for closing.
            base64key = getStreamAsString(lickeyStream);
            if (base64key == null)
            {
                if (verbose) Log.println("LICENSE ERROR: UNABLE TO READ CUST KEY");
                return null;
            }
        }
        finally
        {
            if (lickeyStream != null)
            {
                try
                {
                    lickeyStream.close();
                }
                catch (Exception x) 
                {
                    if (verbose) Log.println("LICENSE ERROR: CLOSING CUST KEY"+x.getMessage());
                }
            }
        }

        // Decodes the Base64 text, decrypts it with the app key, and loads the result as
        // Properties, which Properties.load reads as ISO 8859-1. Any exception here, such as a
        // length prefix running past the data, returns null.
        try
        {
            byte[] ciphertext = Base64.decode(base64key);
            byte[] cleartext = decrypt(ciphertext, pubkey);
            ByteArrayInputStream bais = new ByteArrayInputStream(cleartext);
            Properties props = new Properties();
            props.load(bais);
            return props;
        }
        catch (Exception x)
        {
            if (verbose) Log.println("LICENSE ERROR IN DECRYPT: "+x.getMessage());
            return null;
        }
    }
}
