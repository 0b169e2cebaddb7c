/*
 * Exposes two separate license checks to JavaScript as a React Native module named License. The
 * CryptoPro serial number is read from and rewritten in the relative file alrotia/etc/license.ini,
 * then checked with CSPLicense.check, which fills instance buffers that every call reuses. The
 * application license is kept in shared preferences through LicenseUtils. It is checked with
 * DigtLicenseVerifyer against one product GUID and, when that gives 0 or 2, against a server GUID.
 * Callbacks get (error, result), where error is the exception text and result is null on failure.
 */
package com.tallaro;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import ru.CryptoPro.JCSP.CSPConfig;
import ru.alrotia.ACSP.tools.license.CSPLicense;

public class License extends ReactContextBaseJavaModule {
    /**
     * Static but assigned by each constructor, so validateAppLicense throws NullPointerException
     * until a module instance has been built.
     */
    private static LicenseUtils licenseUtils;

    /**
     * getStatus passes the raw CSPLicense code through unchanged, and setLicense accepts only 0.
     */
    public static final int LICENSE_STATUS_OK = 0;
    public static final int LICENSE_STATUS_INVALID = 1;
    public static final int LICENSE_STATUS_EXPIRED = 2;
    /**
     * getAppLicenseInfo reports -1 when the app license fails, 2 when it passes with expiration
     * 01-01-1970, and 1 for other passes and for the trial.
     */
    public static final int LICENSE_TYPE_EXPIRED = -1;
    public static final int LICENSE_TYPE_TIME = 1;
    public static final int LICENSE_TYPE_PERMANENT = 2;

    /**
     * CSPLicense.check uses these as out parameters, with one-element arrays standing in for a
     * returned int. They are shared by all calls, so each read sees whatever the latest check
     * wrote.
     */
    byte[] encodedLicenseDate = new byte[65];
    int[] encodedExpiredThroughDays = new int[1];
    int[] licenseTypeBuff = new int[1];

    /**
     * Verification tries productGuid first and uses productGuidServer when that gives 0 or 2. The
     * same productCodes go to both.
     */
    private static final String productGuid = "D267D47F-6A28-49BB-B63B-01A749DA7D04";
    private static final String productGuidServer = "2A8144CE-0CAE-406A-AE78-468643F6F154";
    private static final String[] productCodes = {"CD3", "CP3", "CC3", "CS3"};

    public License(ReactApplicationContext reactContext) {
        super(reactContext);
        this.licenseUtils = new LicenseUtils(reactContext);
    }

    @Override
    public String getName() {
        return "License";
    }

    //Получение серийного номера
    @ReactMethod
    public void getSerialNumber(Callback callback){
        try{
            callback.invoke(null, getSerialNumberLicense());
        } catch (Exception ex) {
            callback.invoke(ex.toString(),null);
        }
    }

    //Статус лицензии
    @ReactMethod
    public void getStatus(Callback callback) {
        try{
            String SN = getSerialNumberLicense();
            // Only the code is returned, as a string such as "0". The buffers are filled but not
            // read here.
            int statusCode = CSPLicense.check(true, SN, encodedLicenseDate, encodedExpiredThroughDays, licenseTypeBuff);

            callback.invoke(null, String.valueOf(statusCode));
        } catch (Exception ex) {
            callback.invoke(ex.toString(),null);
        }
    }

    //Дни до окончания действия лицензии в текущей лицензии
    @ReactMethod
    public void getDays(Callback callback){
        try{
            String SN = getSerialNumberLicense();
            CSPLicense.check(true, SN, encodedLicenseDate, encodedExpiredThroughDays, licenseTypeBuff);
            // Arrays.toString on the one-element buffer gives "[30]", and dropping the first and
            // last characters leaves "30".
            String str = Arrays.toString(encodedExpiredThroughDays).substring(1);
            callback.invoke(null, str.substring(0, str.length()-1));
        } catch (Exception ex) {
            callback.invoke(ex.toString(),null);
        }
    }

    //Дни до окончания действия лицензии
    @ReactMethod
    public void getCSPLicenseExpirationTime(String SN, Callback callback){
        try{
            CSPLicense.check(true, SN, encodedLicenseDate, encodedExpiredThroughDays, licenseTypeBuff);
            String str = Arrays.toString(encodedExpiredThroughDays).substring(1);
            callback.invoke(null, str.substring(0, str.length()-1));
        } catch (Exception ex) {
            callback.invoke(ex.toString(),null);
        }
    }

    //Получить тип лицензии
    @ReactMethod
    public void getType(Callback callback){
        try{
            String SN = getSerialNumberLicense();
            CSPLicense.check(true, SN, encodedLicenseDate, encodedExpiredThroughDays, licenseTypeBuff);
            String str = Arrays.toString(licenseTypeBuff).substring(1);
            callback.invoke(null, str.substring(0, str.length()-1));
        } catch (Exception ex) {
            callback.invoke(ex.toString(),null);
        }
    }

    //Установить новый серийный номер в программу с заменой в файле license.ini
    @ReactMethod
    public void setLicense(String newSerialNumber, Callback callback){
        try {
            // The new serial is checked before the file is touched. Any nonzero code becomes the
            // exception message, so the callback error reads like "java.lang.Exception: 1".
            int statusCode = CSPLicense.check(true, newSerialNumber, encodedLicenseDate, encodedExpiredThroughDays, licenseTypeBuff);

            if(statusCode==0) {
                FileInputStream fileInputStream = new FileInputStream("alrotia" + File.separator + "etc" + File.separator + "license.ini");
                int size = fileInputStream.available();
                byte[] buffer = new byte[size];
                fileInputStream.read(buffer, 0, size);
                fileInputStream.close();

                // The current serial is parsed from the same file. String.replace swaps every
                // occurrence of it, and the whole file is then overwritten with the result.
                String SN = getSerialNumberLicense();
                String strNew = new String(buffer).replace(SN, newSerialNumber);

                FileWriter fileWriter = new FileWriter("alrotia" + File.separator + "etc" + File.separator + "license.ini");
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                bufferedWriter.write(strNew);
                bufferedWriter.close();

                callback.invoke(null,true);
            } else {
                throw new Exception(String.valueOf(statusCode));
            }
        } catch (Exception ex) {
            callback.invoke(ex.toString(),null);
        }
    }

    /**
     * Reads the ProductID value from alrotia/etc/license.ini. Any failure is rethrown with its
     * text, so callers report it through the callback.
     */
    private String getSerialNumberLicense() throws Exception {
        try {
            FileInputStream fileInputStream = new FileInputStream("alrotia" + File.separator + "etc" + File.separator + "license.ini");
            int size = fileInputStream.available();
            byte[] buffer = new byte[size];
            fileInputStream.read(buffer, 0, size);
            fileInputStream.close();

            String strSN = new String(buffer);
            // If the key is absent, indexOf gives -1 and parsing starts at index 12 of the file.
            int index = strSN.indexOf("ProductID = ");
            // Adding 13 skips the 12-character key and one more character. For ProductID = "AB-12"
            // the rest starts AB-12", the next quote is at index 5, and the substring below, which
            // equals substring(0, index), returns AB-12.
            String SN = strSN.substring(index + 13);
            index = SN.indexOf("\"");
            return SN.substring(0, SN.length() - (SN.length() - index));
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
    }

    //Получение лицензии УЦ
    @ReactMethod
    public void getAppLicenseInfo(Callback callback) {
        try{
            JSONObject result = new JSONObject();
            // A pending license file is consumed, meaning read and then deleted, and saved to
            // preferences before the stored license is read.
            String SNCT = getSerialNumberLicenseCT();

            if(!SNCT.equals("")){
                licenseUtils.setLicense(SNCT);
            }

            String license = licenseUtils.getLicense();
            result.put("license", license);

            if(license.equals("")){
                result.put("isTrial",true);
                long trialLicenseExpirationTime = licenseUtils.getTempLicense();
                Date currentDate = Calendar.getInstance().getTime();
                // The trial counts as active only within the 14 days (1,209,600,000 ms) before its
                // expiration time T, that is, when now lies strictly between T − 1,209,600,000 and
                // T.
                if(trialLicenseExpirationTime>currentDate.getTime()
                        && currentDate.getTime()> (trialLicenseExpirationTime-1209600000)){
                    result.put("status", true);
                } else{
                    result.put("status", false);
                }
                result.put("expirationTime", String.valueOf(trialLicenseExpirationTime));
                result.put("type", LICENSE_TYPE_TIME);
            } else {
                result.put("isTrial",false);
                DigtLicenseVerifyer verifyer = new DigtLicenseVerifyer(license, productGuid, productCodes);
                // verifyLicense runs again for each comparison and once more below. Only a final
                // result of 1 counts as valid.
                if(verifyer.verifyLicense() == 2 || verifyer.verifyLicense() == 0){
                    verifyer = new DigtLicenseVerifyer(license, productGuidServer, productCodes);
                }

                boolean status = verifyer.verifyLicense() == 1;
                result.put("status", status);

                String expirationTime = verifyer.getExpirationTime();
                result.put("expirationTime", expirationTime);

                if(status){
                    // An expiration of 01-01-1970 is treated as having no end date.
                    int type = expirationTime.equals("01-01-1970") ?
                            LICENSE_TYPE_PERMANENT :
                            LICENSE_TYPE_TIME;
                    result.put("type", type);
                } else {
                    result.put("type", LICENSE_TYPE_EXPIRED);
                }
            }
            // Sent as a JSON string, e.g.
            // {"license":"...","isTrial":false,"status":true,"expirationTime":"01-01-1970","type":2}.
            callback.invoke(null, result.toString());

        }catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * Returns only the expiration time of the given license, using the same GUID fallback, whether
     * or not verification passes.
     */
    @ReactMethod
    public void getAppLicenseExpirationTime(String license, Callback callback) {
        try{
            DigtLicenseVerifyer licenseVerifyer = new DigtLicenseVerifyer(license, productGuid, productCodes);
            if(licenseVerifyer.verifyLicense() == 2 || licenseVerifyer.verifyLicense() == 0){
                licenseVerifyer = new DigtLicenseVerifyer(license, productGuidServer, productCodes);
            }

            licenseVerifyer.verifyLicense();

            callback.invoke(null, licenseVerifyer.getExpirationTime());
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    //Установить лицензию УЦ
    @ReactMethod
    public void setAppLicense(String license, Callback callback){
        try {
            DigtLicenseVerifyer licenseVerifyer = new DigtLicenseVerifyer(license, productGuid, productCodes);
            if(licenseVerifyer.verifyLicense() == 2 || licenseVerifyer.verifyLicense() == 0){
                licenseVerifyer = new DigtLicenseVerifyer(license, productGuidServer, productCodes);
            }

            int statusCode = licenseVerifyer.verifyLicense();

            // Only result 1 is stored; any other code becomes the callback's error text.
            if(statusCode == 1){
                licenseUtils.setLicense(license);
                callback.invoke(null, true);
            } else {
                throw new Exception(String.valueOf(statusCode));
            }
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * Static and not exposed to JavaScript. It applies the same trial window and GUID fallback as
     * getAppLicenseInfo and returns true only for an active trial or a verify result of 1.
     */
    public static boolean validateAppLicense(){
        String license = licenseUtils.getLicense();
        boolean result = false;

        if(license.equals("")){
            long trialLicenseExpirationTime = licenseUtils.getTempLicense();

            Date currentDate = Calendar.getInstance().getTime();

            if (trialLicenseExpirationTime>currentDate.getTime()
                    && currentDate.getTime()> (trialLicenseExpirationTime-1209600000)){
                result = true;
            }

        } else {
            DigtLicenseVerifyer verifyer = new DigtLicenseVerifyer(license, productGuid, productCodes);
            if(verifyer.verifyLicense()== 0 || verifyer.verifyLicense() == 2){
                verifyer = new DigtLicenseVerifyer(license, productGuidServer, productCodes);
            }
            int statusCode = verifyer.verifyLicense();

            result = statusCode == 1;
        }

        return result;
    }

    /**
     * The file is deleted once read, so its content is imported only once. It returns "" when the
     * file is absent or any step throws.
     */
    private static String getSerialNumberLicenseCT() {
        try {
            File file = new File(Constants.licenseFile);
            if(file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(Constants.licenseFile);
                int size = fileInputStream.available();
                byte[] buffer = new byte[size];
                fileInputStream.read(buffer, 0, size);
                fileInputStream.close();
                file.delete();

                return new String(buffer);
            }
        } catch (Exception ex) {
        }
        return "";
    }

    @ReactMethod
    public void integrityCheck(Promise promise){
        // The check runs on a new thread, and that thread settles the promise.
        new Thread(() -> integrityCheckThread(promise)).start();
    }

    private void integrityCheckThread(Promise promise){
        try{
            // A nonzero integrity result and any thrown exception both reject with code
            // "Exception" and the exception text.
            if (CSPConfig.getCSPProviderInfo().getIntegrity().check(true) != 0) {
                throw new Exception("Integrity error.");
            }

            promise.resolve(true);
        } catch (Exception e){
            promise.reject("Exception", e.toString());
        }
    }
}
