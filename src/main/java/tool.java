/*
 * Command-line packer that turns the listed XML assets into .dat files. Each file is read whole,
 * GZip-compressed, encrypted with the page key from HandleKey, and written to the working
 * directory. unpackageXml performs the reverse: it decrypts the packed data read as a UTF-8
 * string, then unzips it.
 */
import com.brivarel.keystore.HandleKey;
import com.brivarel.util.CryptUtil;
import com.brivarel.util.GZip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

public class tool
{
    /**
     * Paths are relative to the base directory, and null or empty entries are skipped.
     */
    private static String[] files={
            "/assets/z999_home_z_errorpage.xml",
            "/assets/z999_home_z_errorwidget.xml",
    };
    
    
    public static void main(String args[])
    {
        File file=new File(".");
        String dir=file.getAbsolutePath();
        // The base directory is the working path cut at its last "bin", so /work/app/bin gives
        // /work/app/. The tool must run from such a path, because without "bin" substring throws
        // before the try block.
        int index=dir.lastIndexOf("bin");
        dir=dir.substring(0, index);
        
        System.out.println("base dir is ["+dir+"]");
        System.out.println("begin to package xml");
        
        try
        {
            String fn;
            byte [] data = null;
            
            for ( int i=0;i<files.length;i++) {
               
                if ( files[i] == null || files[i].length() <= 0 ) {
                    continue;
                }
            
                // load
                fn = dir+files[i];
                System.out.println("loading file["+fn+"]");
                File fpSrc = new File(fn);
                FileInputStream fis= null;
                try
                {
                    fis = new FileInputStream(fpSrc);
                }
                catch (Exception e) {
                   System.out.println("loading file["+fn+"] exception : "+e.toString());
                   continue;
                } 
                
                // Reads in 4096-byte chunks until read returns -1, collecting the whole file in
                // memory.
                byte[] buffer = new byte[4096];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len;
                while((len = fis.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                data = baos.toByteArray();
                fis.close();
                System.out.println("file len="+data.length);
                
    
                // package
                System.out.println("packaging file["+fn+"]");
                data = packageXml(data);
                if ( data != null) {
                    System.out.println("packaging file["+fn+"] successfully");
                }
                else {
                    System.out.println("packaging file["+fn+"] failed");
                    continue ;
                }
                
                // The output name drops the last four characters, the .xml extension, and adds
                // .dat, so z999_home_z_errorpage.xml becomes z999_home_z_errorpage.dat. It is
                // written relative to the working directory, not the base directory.
                index=files[i].lastIndexOf('/');
                fn = files[i].substring(index+1,files[i].length()-4);
                fn = fn + ".dat";
                System.out.println("generating file["+fn+"]");
                File dststore = new File(fn);
                FileOutputStream fos = new FileOutputStream(dststore);
                fos.write(data);
                fos.close();
            }
        }
        catch (Exception e)
        {
            System.out.println("package files exception "+e.toString());
        }
    }
    
    
    private static byte[] packageXml(byte[] data)
    {
        System.out.println("zipping");
        // Compression comes before encryption, and unpackageXml undoes them in the opposite order.
        byte[] szip=GZip.zip(data);
        System.out.println("zip over len="+szip.length);
        System.out.println("encrypting");
        byte[] szip_enc=CryptUtil.encrypt(szip, HandleKey.getPageKey());
        System.out.println("encrypt over len="+szip_enc.length);
        
        return szip_enc;
    }
    
    private static byte[] unpackageXml(byte[] data) {
        String str = null;
        try {
            // The packed bytes are read as UTF-8 text because decryptString takes a string. If the
            // encoding were rejected, the input is returned as given.
            str = new String(data, "utf-8");
            byte[] zipped=CryptUtil.decryptString(str, HandleKey.getPageKey());
            System.out.println("decrypt over len="+zipped.length);
            byte[] unzipped=GZip.unZip(zipped);
            System.out.println("unzip over len="+unzipped.length);
            return unzipped;
        } catch (UnsupportedEncodingException e) {
            // NEVER_HAPPEN
            e.printStackTrace();
        }
        
        return data;
    }
}
