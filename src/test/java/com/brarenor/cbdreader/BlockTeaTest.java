/*
 * Checks decryption against the service. A part fetched encrypted turns back into its exact XHTML
 * using the key sent with it. A repeated image is saved encrypted and then written decrypted to
 * the temp directory, byte for byte equal to the source file.
 */
package com.brarenor.cbdreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarenor.cbdreader.Helper.BlockTEADecryptor;
import com.brarenor.cbdreader.Helper.EbookImages;
import com.brarenor.cbdreader.Helper.StringEncoder;
import com.brarenor.cbdreader.Model.Part;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;

public class BlockTeaTest extends AppTestCase {

    @Test
    public void partSentEncryptedReadsBackAsItsXhtml() throws Exception {
        String session = signIn().getString("session_token");
        // The part number goes through StringEncoder.encode, the form this path expects.
        JSONObject response = call("ebook/xhtml/get/200001/" + StringEncoder.encode("1"), "s=" + session + "&client_type=mobile");

        Part part = new Part();
        part.load(response);
        assertEquals(1, part.encrypted);
        String xhtml = new BlockTEADecryptor(part.cipherKey).decrypt(part.content);

        assertTrue(xhtml.startsWith("<h1 id=\"ch1\">Part One: The Gate</h1>"));
        // The non-ASCII text checks that decryption and decoding keep multi-byte characters
        // intact.
        assertTrue(xhtml.contains("a naïve hope"));
        assertTrue(xhtml.contains("“Where are you bound?”"));
        assertTrue(xhtml.endsWith("the valley was quiet again.</p>"));
    }

    @Test
    public void encryptedRepeatedImageIsWrittenDecryptedToTheTempDirectory() throws Exception {
        String session = signIn().getString("session_token");
        JSONObject response = call("ebook/image/get-repeated-images/200001", "s=" + session);

        EbookImages.saveImages("200001", response.getJSONArray("repeated_images"), app);
        // saveImages must run first, because decryption works on the files stored for this book
        // id.
        EbookImages.decryptImagesForBook("200001");

        File image = new File(EbookImages.getTempDirectoryForEncryptedImages() + "ornament.png");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/images/ornament.png")), Files.readAllBytes(image.toPath()));
    }
}
