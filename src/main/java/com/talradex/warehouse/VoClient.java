/*
 * Gathers a one-time snapshot of the app and device when constructed, and derives per-model audio
 * tuning from it. The constructor reads the app version, CPU architecture and SDK level. It
 * resolves an identifier from the line number or, failing that, the device id. It then maps
 * Build.MODEL to a model code, and that code to transmit and receive gain strings, echo buffer
 * bounds and a resample flag. All of this reads DataWarehouse.mainCtx, which must already be set.
 * Any exception on the way is caught and logged, and fields not yet assigned keep their initial
 * values.
 */
package com.talradex.warehouse;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.talradex.util.CommonUtil;

public class VoClient {
    /**
     * After construction this holds the line number, the device id, or "" when neither is
     * available; its length is at most 30, since a 30-character value is kept while a 31-character
     * one is cut to 29.
     */
    public String deviceId = "";
	public String appVer = "";
	public String cpuVer = "";
	public String osVerName = "";
	public int osVerCode = 0;
	/**
	 * Stays 0 when Build.MODEL matches none of the strings in setModelCode, or when the
	 * constructor fails before the lookup runs.
	 */
	public int modelCode = 0;

	/**
	 * Gains are kept as decimal text; "127" remains for any model code with no branch in
	 * setModelValue and whenever the constructor fails before setModelValue runs.
	 */
	public String txGain = "127";
	public String rxGain = "127";
	/**
	 * Both bounds stay 0 for unmatched models, and several matched models set 0 explicitly too, so
	 * a 0 here does not tell the two cases apart.
	 */
	public int minEchoBuf = 0;
	public int maxEchoBuf = 0;
	/**
	 * Only the branch for MODEL_GalaxyTab in setModelValue sets this to true.
	 */
	public boolean isResample = false;
	
	public VoClient() {
		try {
			// Looks up the app's own package with no flags and uses only versionName; if mainCtx
			// is null this throws and every step below is skipped.
			PackageInfo pi = DataWarehouse.mainCtx.getPackageManager().getPackageInfo(DataWarehouse.mainCtx.getPackageName(), 0);
			appVer = pi.versionName;
			// If the os.arch property were null, toUpperCase would throw and the outer catch would
			// skip every later step, leaving appVer set but the remaining fields at their
			// defaults.
			cpuVer = System.getProperty("os.arch").toUpperCase();
			osVerCode = Build.VERSION.SDK_INT;
			osVerName = Build.VERSION.RELEASE;
			// The inner try guards only the line-number query: if it throws, deviceId keeps its
			// initial "" and the fallback below runs.
			try {		
				deviceId = ((TelephonyManager) DataWarehouse.mainCtx.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();	
			} catch (Exception e) {				
			}
			
			// fall back to the device id when no line number is available
			if (deviceId == null || deviceId.equals("")) {
				CommonUtil.printLog("ERR", "[VoClient] telNo is Empty!!");
				// This call sits outside the inner try, so an exception here goes to the outer
				// catch and skips the length cap, the model lookup and the tuning.
				deviceId = ((TelephonyManager) DataWarehouse.mainCtx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				if (deviceId == null) {
					deviceId = "";
				}
			}
			// A missing device id is kept as "", so deviceId is never null here.
			// Longer values are cut to their first 29 characters, not 30, because substring's end
			// index is exclusive. For example, a 35-character id becomes 29 characters.
			if (deviceId.length() > 30) {
				deviceId = deviceId.substring(0, 29);
			}
			
			// setModelValue reads both modelCode and osVerCode, so it must run after setModelCode
			// and after osVerCode is assigned above; swapping the two calls would tune against the
			// initial modelCode of 0 instead of the looked-up one.
			String modelName = Build.MODEL;
			setModelCode(modelName);
			setModelValue();
			
			// The logged deviceId may be the phone's own line number.
			CommonUtil.printLog("INFO", "[VoClient] deviceId[" + deviceId + "] appVer[" + appVer + "] cpuVer[" + cpuVer + "] osVerName[" + osVerName +
					"] osVerCode[" + osVerCode + "] modelName[" + modelName + "] modelCode[" + modelCode + 
					"] site[" + FixValue.SITE_CODE + "]");
		} catch (Exception e) {
			// Only logs the exception; the object is still returned with whatever fields were
			// assigned before the failure.
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Maps the exact, case-sensitive Build.MODEL string to a FixValue model code. Several strings
	 * share one code; for example, three strings that differ only in their last letter all yield
	 * MODEL_GalaxySTwo. A string not listed leaves modelCode unchanged, which on the constructor
	 * path means 0. A null modelName would throw on the first equals and be caught by the
	 * constructor.
	 */
	private void setModelCode(String modelName) {
		if (modelName.equals("SHW-M100S")) {
			modelCode = FixValue.MODEL_GalaxyA;				
		} else if (modelName.equals("SHW-M110S")) {
			modelCode = FixValue.MODEL_GalaxyS;				
		} else if (modelName.equals("SHW-M130L")) {
			modelCode = FixValue.MODEL_GalaxyU;				
		} else if (modelName.equals("SHW-M180S")) {
			modelCode = FixValue.MODEL_GalaxyTab;				
		} else if (modelName.equals("SHW-M190S")) {
			modelCode = FixValue.MODEL_GalaxyShoppin;
		} else if (modelName.equals("SHW-M220L")) {
			modelCode = FixValue.MODEL_GalaxyNeo;
		} else if (modelName.equals("SHW-M240S")) {
			modelCode = FixValue.MODEL_GalaxyAce;
		} else if (modelName.equals("SHW-M250S")) {
			modelCode = FixValue.MODEL_GalaxySTwo;				
		} else if (modelName.equals("SHW-M250K")) {
			modelCode = FixValue.MODEL_GalaxySTwo;				
		} else if (modelName.equals("SHW-M250L")) {
			modelCode = FixValue.MODEL_GalaxySTwo;				
		} else if (modelName.equals("SHW-M290S")) {
			modelCode = FixValue.MODEL_GalaxyGio;				
		} else if (modelName.equals("SHW-M290K")) {
			modelCode = FixValue.MODEL_GalaxyGio;
		} else if (modelName.equals("SHW-M380S")) {
			modelCode = FixValue.MODEL_GalaxyTabTen;
		} else if (modelName.equals("SHW-M380K")) {
			modelCode = FixValue.MODEL_GalaxyTabTen;
		} else if (modelName.equals("SHV-E110S")) {
			modelCode = FixValue.MODEL_GalaxySTwoLte;				
		} else if (modelName.equals("SHV-E120S")) {
			modelCode = FixValue.MODEL_GalaxySTwoLteHd;
		} else if (modelName.equals("SHV-E120L")) {
			modelCode = FixValue.MODEL_GalaxySTwoLteHd;				
		} else if (modelName.equals("SHV-E120K")) {
			modelCode = FixValue.MODEL_GalaxySTwoLteHd;				
		} else if (modelName.equals("SHV-E210S")) {
			modelCode = FixValue.MODEL_GalaxyS3;				
		} else if (modelName.equals("SHV-E210L")) {
			modelCode = FixValue.MODEL_GalaxyS3;				
		} else if (modelName.equals("SHV-E210K")) {
			modelCode = FixValue.MODEL_GalaxyS3;				
		} else if (modelName.equals("SHW-M440S")) {
			modelCode = FixValue.MODEL_GalaxyS3;				
		} else if (modelName.equals("SHW-M440L")) {
			modelCode = FixValue.MODEL_GalaxyS3;				
		} else if (modelName.equals("SHW-M440K")) {
			modelCode = FixValue.MODEL_GalaxyS3;
		} else if (modelName.equals("IM-T100K")) {
			modelCode = FixValue.MODEL_VegaNoFive;				
		} else if (modelName.equals("IM-A690S")) {
			modelCode = FixValue.MODEL_Mirach;				
		} else if (modelName.equals("IM-A710K")) {
			modelCode = FixValue.MODEL_VegaX;				
		} else if (modelName.equals("IM-A725L")) {
			modelCode = FixValue.MODEL_Vega2XPlus;				
		} else if (modelName.equals("IM-A730S")) {
			modelCode = FixValue.MODEL_VegaS;				
		} else if (modelName.equals("IM-A740S")) {
			modelCode = FixValue.MODEL_MirachA;				
		} else if (modelName.equals("IM-A750K")) {
			modelCode = FixValue.MODEL_MirachA;				
		} else if (modelName.equals("IM-A760S")) {
			modelCode = FixValue.MODEL_VegaRacer;				
		} else if (modelName.equals("IM-A770K")) {
			modelCode = FixValue.MODEL_VegaRacer;				
		} else if (modelName.equals("IM-A780L")) {
			modelCode = FixValue.MODEL_VegaRacer;				
		} else if (modelName.equals("IM-A800S")) {
			modelCode = FixValue.MODEL_VegaLte;
		} else if (modelName.equals("SKY IM-A600S")) {
			modelCode = FixValue.MODEL_Sirius;				
		} else if (modelName.equals("SKY IM-A630K")) {
			modelCode = FixValue.MODEL_Izar;				
		} else if (modelName.equals("SKY IM-A650S")) {
			modelCode = FixValue.MODEL_Vega;				
		} else if (modelName.equals("LG-LU3000")) {
			modelCode = FixValue.MODEL_OptimusMaha;				
		} else if (modelName.equals("LG-LU3700")) {
			modelCode = FixValue.MODEL_OptimusOne;				
		} else if (modelName.equals("LG-LU6200")) {
			modelCode = FixValue.MODEL_OptimusLte;				
		} else if (modelName.equals("LG-LU6500")) {
			modelCode = FixValue.MODEL_OptimusQTwo;				
		} else if (modelName.equals("LG-LU6800")) {
			modelCode = FixValue.MODEL_OptimusBig;
		} else		if (modelName.equals("LG-KU5900")) {
			modelCode = FixValue.MODEL_OptimusBlack;				
		} else if (modelName.equals("LG-KU8800")) {
			modelCode = FixValue.MODEL_OptimusEx;				
		} else if (modelName.equals("LG-SU660")) {
			modelCode = FixValue.MODEL_OptimusTwoX;				
		} else if (modelName.equals("LG-SU760")) {
			modelCode = FixValue.MODEL_Optimus3D;				
		} else if (modelName.equals("LU2300")) {
			modelCode = FixValue.MODEL_OptimusQ;				
		} else if (modelName.equals("SU950")) {
			modelCode = FixValue.MODEL_OptimusZ;				
		} else		if (modelName.equals("Desire HD")) {
			modelCode = FixValue.MODEL_DesireHD;
		} else if (modelName.equals("HTC-A9191")) {
			modelCode = FixValue.MODEL_DesireHD;				
		} else if (modelName.equals("HTC-S710E")) {
			modelCode = FixValue.MODEL_IncredibleS;				
		} else if (modelName.equals("HTC Incredible S")) {
			modelCode = FixValue.MODEL_IncredibleS;				
		} else if (modelName.equals("HTC Desire")) {
			modelCode = FixValue.MODEL_Desire;				
		} else if (modelName.equals("HTC_X515E")) {
			modelCode = FixValue.MODEL_Evo4GPlus;				
		} else if (modelName.equals("HTC Sensation Z710e")) {
			modelCode = FixValue.MODEL_Sensation;
		} else if (modelName.equals("Nexus S")) {
			modelCode = FixValue.MODEL_NexusS;				
		} else if (modelName.equals("Nexus One")) {
			modelCode = FixValue.MODEL_NexusOne;				
		} else		if (modelName.equals("N1")) {
			modelCode = FixValue.MODEL_NexusOne;				
		} else if (modelName.equals("SK-S100")) {
			modelCode = FixValue.MODEL_Reaction;
		} else if (modelName.equals("EV-S100")) {
			modelCode = FixValue.MODEL_Take;				
		} else if (modelName.equals("KM-S300")) {
			modelCode = FixValue.MODEL_TakeSpider;				
		} else		if (modelName.equals("KM-S220")) {
			modelCode = FixValue.MODEL_TakeTachy;				
		} else if (modelName.equals("KM-S200")) {
			modelCode = FixValue.MODEL_TakeJanus;				
		} else if (modelName.equals("KM-E100")) {
			modelCode = FixValue.MODEL_TakeLte;
		} else if (modelName.equals("XT800W")) {
			modelCode = FixValue.MODEL_MotoGram;				
		} else if (modelName.equals("A853")) {
			modelCode = FixValue.MODEL_MotoQwerty;
		} else if (modelName.equals("XT720")) {
			modelCode = FixValue.MODEL_MotoRoi;
		} else if (modelName.equals("LT15i")) {
			modelCode = FixValue.MODEL_XperiaArc;
		} else if (modelName.equals("X10i")) {
			modelCode = FixValue.MODEL_XperiaXTenI;
		} else if (modelName.equals("MB525")) {
			modelCode = FixValue.MODEL_Defy;
		} else if (modelName.equals("MB860") || modelName.equals("MB861")) {
			modelCode = FixValue.MODEL_Atrix;
		}
	}
		
	/**
	 * Sets the audio tuning from modelCode in two passes. First, a table with one branch per model
	 * code sets txGain, rxGain, minEchoBuf and maxEchoBuf, and for one code also isResample.
	 * Second, a site-specific override replaces only the gains for three model codes. A code with
	 * no branch keeps the field defaults of "127", "127", 0, 0 and false. For four codes the
	 * values also depend on osVerCode.
	 */
	private void setModelValue() {
		if (modelCode == FixValue.MODEL_GalaxyS) {
			txGain = "130";					rxGain = "250";			
			// Example: with MODEL_GalaxyS and osVerCode 10, the else branch gives echo bounds 2560
			// and 4608, while osVerCode 8 or lower gives 4096 and 8192; the gains are the same
			// either way.
			if (osVerCode <= 8) {
				minEchoBuf = 4096;			maxEchoBuf = 8192;
			} else {
				minEchoBuf = 2560;			maxEchoBuf = 4608;
			}
		} else if (modelCode == FixValue.MODEL_Atrix) {
			// Unlike the other SDK-dependent branches, here the gains change with osVerCode as
			// well as the echo bounds.
			if (osVerCode <= 8) {
				txGain = "457";				rxGain = "37";
				minEchoBuf = 512;			maxEchoBuf = 1792;
			} else {
				txGain = "127";				rxGain = "127";
				minEchoBuf = 1280;			maxEchoBuf = 1792;
			}
		} else if (modelCode == FixValue.MODEL_GalaxyShoppin) {	
			txGain = "40";					rxGain = "360";
			if (osVerCode <= 8) {	
				minEchoBuf = 7936;			maxEchoBuf = 10240;
			} else {
				minEchoBuf = 4096;			maxEchoBuf = 8192;
			}
		} else if (modelCode == FixValue.MODEL_GalaxyTab) {	
			// isResample is set before the SDK test, so it applies at every osVerCode.
			txGain = "127";					rxGain = "127";			isResample = true;
			if (osVerCode <= 8) {	
				minEchoBuf = 3584;			maxEchoBuf = 8192;
			} else {
				minEchoBuf = 3073;			maxEchoBuf = 6144;
			}
		} else if (modelCode == FixValue.MODEL_OptimusTwoX) {	
			txGain = "127";					rxGain = "127";
			minEchoBuf = 1024;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_GalaxySTwo) {
			txGain = "210";					rxGain = "400";
			minEchoBuf = 1536;				maxEchoBuf = 3076;
		} else if (modelCode == FixValue.MODEL_NexusS) {
			txGain = "130";					rxGain = "130";			
			minEchoBuf = 2048;				maxEchoBuf = 4096;
		} else if (modelCode == FixValue.MODEL_OptimusOne) {
			txGain = "229";					rxGain = "45";		
			minEchoBuf = 2048;				maxEchoBuf = 8192;
		} else if (modelCode == FixValue.MODEL_NexusOne) {
			txGain = "141";					rxGain = "250";
			minEchoBuf = 2560;				maxEchoBuf = 4608;
		} else if (modelCode == FixValue.MODEL_Vega) {
			txGain = "180";					rxGain = "180";			
			minEchoBuf = 2048;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_Izar) {
			txGain = "180";					rxGain = "180";			
			minEchoBuf = 2048;				maxEchoBuf = 4608;
		} else if (modelCode == FixValue.MODEL_GalaxyU) {	
			txGain = "80";					rxGain = "127";
			minEchoBuf = 3584;				maxEchoBuf = 8192;
		} else if (modelCode == FixValue.MODEL_GalaxyNeo) {
			txGain = "167";					rxGain = "127";		
			minEchoBuf = 1024;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_GalaxyAce) {
			txGain = "157";					rxGain = "157";		
			minEchoBuf = 1024;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_GalaxyGio) {
			txGain = "127";					rxGain = "127";					
			minEchoBuf = 2048;				maxEchoBuf = 4096;
		} else if (modelCode == FixValue.MODEL_VegaNoFive) {
			txGain = "247";					rxGain = "87";		
			minEchoBuf = 1792;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_Mirach) {
			txGain = "200";					rxGain = "255";		
			minEchoBuf = 2048;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_Vega2XPlus) {
			txGain = "127";					rxGain = "100";			
			minEchoBuf = 2560;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_VegaS) {
			txGain = "127";					rxGain = "127";		
			minEchoBuf = 1024;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_MirachA) {
			txGain = "127";					rxGain = "160";	
			minEchoBuf = 1536;				maxEchoBuf = 4096;
		} else if (modelCode == FixValue.MODEL_VegaRacer) {
			txGain = "137";					rxGain = "127";			
			minEchoBuf = 2048;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_VegaLte) {
			txGain = "127";					rxGain = "127";
			minEchoBuf = 2048;				maxEchoBuf = 4096;		
		} else if (modelCode == FixValue.MODEL_Sirius) {
			txGain = "107";					rxGain = "57";
			minEchoBuf = 1792;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_OptimusMaha) {
			txGain = "127";					rxGain = "60";	
			minEchoBuf = 4096;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_OptimusLte) {
			txGain = "157";					rxGain = "107";		
			minEchoBuf = 2048;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_OptimusQTwo) {
			txGain = "127";					rxGain = "127";			
			minEchoBuf = 1024;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_OptimusBlack) {
			txGain = "30";					rxGain = "200";			
			minEchoBuf = 1920;				maxEchoBuf = 4608;
		} else if (modelCode == FixValue.MODEL_OptimusEx) {
			txGain = "30";					rxGain = "300";			
			minEchoBuf = 1536;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_Optimus3D) {
			txGain = "100";					rxGain = "107";			
			minEchoBuf = 1024;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_OptimusQ) {
			txGain = "80";					rxGain = "20";		
			minEchoBuf = 2560;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_OptimusZ) {
			txGain = "127";					rxGain = "47";		
			minEchoBuf = 3072;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_DesireHD) {
			txGain = "67";					rxGain = "147";		
			minEchoBuf = 768;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_IncredibleS) {
			txGain = "127";					rxGain = "30";		
			minEchoBuf = 1024;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_Desire) {
			txGain = "87";					rxGain = "147";
			minEchoBuf = 2560;				maxEchoBuf = 4096;
		} else if (modelCode == FixValue.MODEL_Evo4GPlus) {
			txGain = "180";					rxGain = "127";			
			minEchoBuf = 2048;				maxEchoBuf = 4608;
		} else if (modelCode == FixValue.MODEL_Sensation) {
			txGain = "127";					rxGain = "127";		
			minEchoBuf = 2304;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_Reaction) {
			txGain = "400";					rxGain = "40";		
			minEchoBuf = 1024;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_Take) {
			txGain = "40";					rxGain = "253";		
			minEchoBuf = 2048;				maxEchoBuf = 4096;
		} else if (modelCode == FixValue.MODEL_TakeSpider) {
			txGain = "80";					rxGain = "107";		
			minEchoBuf = 2048;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_TakeTachy) {
			txGain = "127";					rxGain = "127";			
			minEchoBuf = 1792;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_TakeJanus) {
			txGain = "127";					rxGain = "100";		
			minEchoBuf = 3072;				maxEchoBuf = 4608;
		} else if (modelCode == FixValue.MODEL_MotoQwerty) {
			txGain = "70";					rxGain = "40";		
			minEchoBuf = 1024;				maxEchoBuf = 4096;
		} else if (modelCode == FixValue.MODEL_MotoRoi) {
			txGain = "127";					rxGain = "100";		
			minEchoBuf = 1024;				maxEchoBuf = 4096;
		} else if (modelCode == FixValue.MODEL_XperiaArc) {
			txGain = "247";					rxGain = "127";		
			minEchoBuf = 1024;				maxEchoBuf = 6144;
		} else if (modelCode == FixValue.MODEL_XperiaXTenI) {
			txGain = "147";					rxGain = "200";			
			minEchoBuf = 5120;				maxEchoBuf = 7168;
		} else if (modelCode == FixValue.MODEL_Defy) {
			txGain = "60";					rxGain = "120";
			minEchoBuf = 1024;				maxEchoBuf = 6144;
			
		} else if (modelCode == FixValue.MODEL_VegaX) {
			// These branches set the echo bounds to 0 explicitly, matching the field defaults,
			// while still giving the model its own gains.
			txGain = "127";					rxGain = "154";	
			minEchoBuf = 0x0;				maxEchoBuf = 0x0;
		} else if (modelCode == FixValue.MODEL_MotoGram) {
			txGain = "87";					rxGain = "50";		
			minEchoBuf = 0x0;				maxEchoBuf = 0x0;
		} else if (modelCode == FixValue.MODEL_OptimusBig) {	
			txGain = "67";					rxGain = "207";
			minEchoBuf = 0x0;				maxEchoBuf = 0x0;
		} else if (modelCode == FixValue.MODEL_GalaxyA) {
			txGain = "50";					rxGain = "207";		
			minEchoBuf = 0x0;				maxEchoBuf = 0x0;
		} else if (modelCode == FixValue.MODEL_GalaxyTabTen) {	
			txGain = "127";					rxGain = "127";
			minEchoBuf = 0x0;				maxEchoBuf = 0x0;
		} else if (modelCode == FixValue.MODEL_GalaxySTwoLte) {	
			txGain = "300";					rxGain = "400";
			minEchoBuf = 0x0;				maxEchoBuf = 0x0;
		} else if (modelCode == FixValue.MODEL_GalaxySTwoLteHd) {	
			txGain = "300";					rxGain = "400";
			minEchoBuf = 0x0;				maxEchoBuf = 0x0;
		}
		
		// Runs after the table, so on the SITE_HD site these gains replace the ones set above,
		// while the echo bounds and isResample stay as the table set them; for MODEL_GalaxyS, for
		// example, "130"/"250" becomes "200"/"420".
		if (FixValue.SITE_CODE == FixValue.SITE_HD) {
			if (modelCode == FixValue.MODEL_GalaxySTwo) {
				txGain = "185";					rxGain = "420";
			} else if (modelCode == FixValue.MODEL_GalaxyS) {
				txGain = "200";					rxGain = "420";
			} else if (modelCode == FixValue.MODEL_GalaxyS3) {
				txGain = "177";					rxGain = "350";
			}
		}
	}	
}
