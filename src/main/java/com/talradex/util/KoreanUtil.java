/*
 * Turns text into phone-keypad digits or into Hangul initial consonants. A Hangul syllable in the
 * range 0xAC00 to 0xD7A3 is reduced to its leading consonant: its offset from 0xAC00 is divided by
 * 588, and the result indexes two parallel 19-entry tables. convertStringToNumber sorts consonants
 * into the digit groups 0 and 4–9 and Latin letters into 2–9. convertStringToInitial passes every
 * non-syllable character through unchanged. When an exception occurs it is printed, and the
 * partial result is returned.
 */
package com.talradex.util;

public class KoreanUtil {

	private final static int KOREAN_INIT_UNICODE = 0xAC00;
	private final static int KOREAN_LAST_UNICODE = 0xD7A3;
	private final static int KOREAN_BASE_UNICODE = 588; // 유니코드 스트링 공통자리수 (21*28)
	
	private final static int[] KOREAN_UNICODE_ARR = {0x3131, 0x3132, 0x3134, 0x3137, 0x3138,
		   											 0x3139, 0x3141, 0x3142, 0x3143, 0x3145,
												     0x3146, 0x3147, 0x3148, 0x3149, 0x314a,
												     0x314b, 0x314c, 0x314d, 0x314e }; //14+5 : ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ
	private final static char[] KOREAN_UNIWORD_ARR = {'ㄱ','ㄲ','ㄴ','ㄷ','ㄸ','ㄹ','ㅁ','ㅂ','ㅃ',
		   											  	    'ㅅ','ㅆ','ㅇ','ㅈ','ㅉ','ㅊ','ㅋ','ㅌ','ㅍ','ㅎ' }; //14+5 : ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ


	//스트링을 숫자로 변환
	public static String convertStringToNumber(String inputStr){
		String rtString = "";
		
		try{
			char oriChar; // 1캐릭터 변수
			String oriStr = ""; // 매치시킬 스트링
			
			for(int i=0;i<inputStr.length();i++){
				oriChar = inputStr.charAt(i);
				oriStr = String.valueOf(oriChar);
				
				try{
					// A digit character parses to itself. Any other single character makes
					// parseInt throw, and that sends it to the mapping in the catch block. A lone
					// '+' or '-' also throws, because parseInt needs digits after a sign.
					rtString += String.valueOf(Integer.parseInt(oriStr));
				}catch(Exception ex){
					if(isKorean(oriChar)){ //한글이면
						// Example: '가' (0xAC00) has offset 0, so index 0 gives ㄱ and "4". '나'
						// (0xB098) has offset 1176, and 1176 / 588 = 2, giving ㄴ and "5".
						String koreanFirst = String.valueOf(KOREAN_UNIWORD_ARR[getUniCodeIndex(oriChar)]);
						
						if("ㄱㄲㅋ".indexOf(koreanFirst) > -1) //ㄱㄲㅋ
							rtString += "4";
						else if("ㄴㄹ".indexOf(koreanFirst) > -1) //ㄴㄹ
							rtString += "5";
						else if("ㄷㄸㅌ".indexOf(koreanFirst) > -1) //ㄷㄸㅌ
							rtString += "6";
						else if("ㅂㅃㅍ".indexOf(koreanFirst) > -1) //ㅂㅃㅍ
							rtString += "7";
						else if("ㅅㅆㅎ".indexOf(koreanFirst) > -1) //ㅅㅆㅎ
							rtString += "8";
						else if("ㅈㅉㅊ".indexOf(koreanFirst) > -1) //ㅈㅉㅊ
							rtString += "9";
						else if("ㅇㅁ".indexOf(koreanFirst) > -1) //ㅇㅁ
							rtString += "0";
						else
							rtString += "*";
					}else if(isKoreanInit(oriStr)){ //단일자라면
						// A bare consonant typed without a vowel is not a syllable, so isKorean
						// rejects it. It is matched directly against the same digit groups
						// instead.
						if("ㄱㄲㅋ".indexOf(oriStr) > -1)	//단일자가 ㄱㄲㅋ 라면
							rtString += "4";
						else if("ㄴㄹ".indexOf(oriStr) > -1) //ㄴㄹ
							rtString += "5";
						else if("ㄷㄸㅌ".indexOf(oriStr) > -1) //ㄷㄸㅌ
							rtString += "6";
						else if("ㅂㅃㅍ".indexOf(oriStr) > -1) //ㅂㅃㅍ
							rtString += "7";
						else if("ㅅㅆㅎ".indexOf(oriStr) > -1) //ㅅㅆㅎ
							rtString += "8";
						else if("ㅈㅉㅊ".indexOf(oriStr) > -1) //ㅈㅉㅊ
							rtString += "9";
						else if("ㅇㅁ".indexOf(oriStr) > -1) //ㅇㅁ
							rtString += "0";
						else
							rtString += "*";
					}else if(" +*#".indexOf(oriStr) > -1){ //특수문자 이면
						// A space becomes "*" and '+' becomes "0". '*' and '#' are copied
						// unchanged.
						if(oriChar == 32) //공백
							rtString += "*";
						else if(oriChar == 43) //플러스
							rtString += "0";
						else
							rtString += oriChar;
					}else if("abcABC".indexOf(oriStr) > -1){
						// Latin letters follow keypad lettering in either case, so "Ab" gives
						// "22". Anything left over becomes "*".
						rtString += "2";
					}else if("defDEF".indexOf(oriStr) > -1){
						rtString += "3";
					}else if("ghiGHI".indexOf(oriStr) > -1){
						rtString += "4";
					}else if("jklJKL".indexOf(oriStr) > -1){
						rtString += "5";
					}else if("mnoMNO".indexOf(oriStr) > -1){
						rtString += "6";
					}else if("pqrsPQRS".indexOf(oriStr) > -1){
						rtString += "7";
					}else if("tuvTUV".indexOf(oriStr) > -1){
						rtString += "8";
					}else if("wxyzWXYZ".indexOf(oriStr) > -1){
						rtString += "9";
					}else{
						rtString += "*";
					}
				}
			}
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
		
		return rtString;
	}
	
	//스트링을 초성으로 변환
	public static String convertStringToInitial(String inputStr){
		String rtString = "";
		
		try{
			char oriChar; // 1캐릭터 변수
			String oriStr = ""; // 매치시킬 스트링
				
			for(int i=0;i<inputStr.length();i++){
				oriChar = inputStr.charAt(i);
				oriStr = String.valueOf(oriChar);
				// Only precomposed syllables are reduced. Bare consonants, Latin letters and
				// digits are copied as they are.
				if(isKorean(oriChar)){ //한글이면
					rtString += String.valueOf(KOREAN_UNIWORD_ARR[getUniCodeIndex(oriChar)]);
				}else{
					rtString += oriStr;
				}
			}
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
		
		return rtString;
	}
	
	//캐릭터를 초성 유니코드 값으로 변환
	public static int convertKoreanToUniCode(char inputChar){
		int rtValue = 0;
		
		try{
			if(isKorean(inputChar)){
				// Characters outside the syllable range return 0 and never index the table.
				rtValue = KOREAN_UNICODE_ARR[getUniCodeIndex(inputChar)];
			}
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
		
		return rtValue;
	}
	
	//한글 체크
	private static boolean isKorean(char inputChar){
		if(KOREAN_INIT_UNICODE <= inputChar && inputChar <= KOREAN_LAST_UNICODE)
			return true;
		else
			return false;
	}
	
	//초성 체크
	private static boolean isKoreanInit(String inputChar){
		if("ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ".indexOf(inputChar) > -1)
			return true;
		else
			return false;
	}
	
	//한글 음절의 초성 인덱스 계산
	private static int getUniCodeIndex(int inputChar){
		int rtIndex = 0;
		
		try{
			// Integer division truncates. The highest syllable, 0xD7A3, has offset 11171, which
			// gives 11171 / 588 = 18. So any syllable in range yields an index from 0 to 18, which
			// fits both 19-entry tables.
			int temp = (inputChar - KOREAN_INIT_UNICODE);
			rtIndex = temp / KOREAN_BASE_UNICODE;
		}catch(Exception ex){
			CommonUtil.print(ex);
		}
		
		return rtIndex;
	}
	
}
