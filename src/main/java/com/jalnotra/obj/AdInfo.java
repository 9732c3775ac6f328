/*
 * Holds the fixed download details of one ad, set once by the constructor and read back through
 * getters.
 */
package com.jalnotra.obj;

/**
 * The download details of one ad: the app to fetch, how to open it, and the report URLs.
 */
public class AdInfo {
   /**
    * Every field is final and stored exactly as passed, so null or empty values come back
    * unchanged.
    */
   private final String downloadUrl;
   private final String appIcon;
   private final String appName;
   private final String browserFallbackUrl;
   private final String deepLink;
   private final String downloadStartReport;
   private final String downloadedReport;
   private final String installReport;

   /**
    * Takes eight String parameters in a fixed order. Swapping two of them, such as deepLink and
    * browserFallbackUrl, still compiles, so callers must keep to this order.
    */
   public AdInfo(String downloadUrl, String appIcon, String appName, String browserFallbackUrl, String deepLink,
         String downloadStartReport, String downloadedReport, String installReport) {
      this.downloadUrl = downloadUrl;
      this.appIcon = appIcon;
      this.appName = appName;
      this.browserFallbackUrl = browserFallbackUrl;
      this.deepLink = deepLink;
      this.downloadStartReport = downloadStartReport;
      this.downloadedReport = downloadedReport;
      this.installReport = installReport;
   }

   public String getDownloadUrl() {
      return downloadUrl;
   }

   public String getAppIcon() {
      return appIcon;
   }

   public String getAppName() {
      return appName;
   }

   public String getBrowserFallbackUrl() {
      return browserFallbackUrl;
   }

   public String getDeepLink() {
      return deepLink;
   }

   public String getDownloadStartReport() {
      return downloadStartReport;
   }

   public String getDownloadedReport() {
      return downloadedReport;
   }

   public String getInstallReport() {
      return installReport;
   }
}
