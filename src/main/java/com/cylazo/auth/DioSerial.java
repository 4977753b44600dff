/*
 * Static helpers for device ids and serial checks, with no shared state. getEigenValue copies up
 * to 16 characters of an identifier into a zero-padded buffer. It sums the characters by position
 * modulo 4 and mixes in four 4-bit slices of the checksum from crc16, giving four uppercase
 * letters. getWeightedTotalSum weights each character by its 1-based position; DioAuthManager uses
 * it to derive the expected last group of a serial. getTotalSum is the same sum without weights.
 */
package com.cylazo.auth;

public class DioSerial {
	/**
	 * Builds its 256-entry lookup table again on each call and folds the first len characters of
	 * buf into an int.
	 */
	private static int crc16(char[] buf, int len) {

		int counter;
		int crc = 0;

		// Entry 0 keeps the zero that Java gives every new int array; entries 1 to 255 are set
		// below.
		int[] crc16tab = new int[256];
		crc16tab[1] = (0x1021);
		crc16tab[2] = (0x2042);
		crc16tab[3] = (0x3063);
		crc16tab[4] = (0x4084);
		crc16tab[5] = (0x50a5);
		crc16tab[6] = (0x60c6);
		crc16tab[7] = (0x70e7);
		crc16tab[8] = (0x8108);
		crc16tab[9] = (0x9129);
		crc16tab[10] = (0xa14a);
		crc16tab[11] = (0xb16b);
		crc16tab[12] = (0xc18c);
		crc16tab[13] = (0xd1ad);
		crc16tab[14] = (0xe1ce);
		crc16tab[15] = (0xf1ef);
		crc16tab[16] = (0x1231);
		crc16tab[17] = (0x0210);
		crc16tab[18] = (0x3273);
		crc16tab[19] = (0x2252);
		crc16tab[20] = (0x52b5);
		crc16tab[21] = (0x4294);
		crc16tab[22] = (0x72f7);
		crc16tab[23] = (0x62d6);
		crc16tab[24] = (0x9339);
		crc16tab[25] = (0x8318);
		crc16tab[26] = (0xb37b);
		crc16tab[27] = (0xa35a);
		crc16tab[28] = (0xd3bd);
		crc16tab[29] = (0xc39c);
		crc16tab[30] = (0xf3ff);
		crc16tab[31] = (0xe3de);
		crc16tab[32] = (0x2462);
		crc16tab[33] = (0x3443);
		crc16tab[34] = (0x0420);
		crc16tab[35] = (0x1401);
		crc16tab[36] = (0x64e6);
		crc16tab[37] = (0x74c7);
		crc16tab[38] = (0x44a4);
		crc16tab[39] = (0x5485);
		crc16tab[40] = (0xa56a);
		crc16tab[41] = (0xb54b);
		crc16tab[42] = (0x8528);
		crc16tab[43] = (0x9509);
		crc16tab[44] = (0xe5ee);
		crc16tab[45] = (0xf5cf);
		crc16tab[46] = (0xc5ac);
		crc16tab[47] = (0xd58d);
		crc16tab[48] = (0x3653);
		crc16tab[49] = (0x2672);
		crc16tab[50] = (0x1611);
		crc16tab[51] = (0x0630);
		crc16tab[52] = (0x76d7);
		crc16tab[53] = (0x66f6);
		crc16tab[54] = (0x5695);
		crc16tab[55] = (0x46b4);
		crc16tab[56] = (0xb75b);
		crc16tab[57] = (0xa77a);
		crc16tab[58] = (0x9719);
		crc16tab[59] = (0x8738);
		crc16tab[60] = (0xf7df);
		crc16tab[61] = (0xe7fe);
		crc16tab[62] = (0xd79d);
		crc16tab[63] = (0xc7bc);
		crc16tab[64] = (0x48c4);
		crc16tab[65] = (0x58e5);
		crc16tab[66] = (0x6886);
		crc16tab[67] = (0x78a7);
		crc16tab[68] = (0x0840);
		crc16tab[69] = (0x1861);
		crc16tab[70] = (0x2802);
		crc16tab[71] = (0x3823);
		crc16tab[72] = (0xc9cc);
		crc16tab[73] = (0xd9ed);
		crc16tab[74] = (0xe98e);
		crc16tab[75] = (0xf9af);
		crc16tab[76] = (0x8948);
		crc16tab[77] = (0x9969);
		crc16tab[78] = (0xa90a);
		crc16tab[79] = (0xb92b);
		crc16tab[80] = (0x5af5);
		crc16tab[81] = (0x4ad4);
		crc16tab[82] = (0x7ab7);
		crc16tab[83] = (0x6a96);
		crc16tab[84] = (0x1a71);
		crc16tab[85] = (0x0a50);
		crc16tab[86] = (0x3a33);
		crc16tab[87] = (0x2a12);
		crc16tab[88] = (0xdbfd);
		crc16tab[89] = (0xcbdc);
		crc16tab[90] = (0xfbbf);
		crc16tab[91] = (0xeb9e);
		crc16tab[92] = (0x9b79);
		crc16tab[93] = (0x8b58);
		crc16tab[94] = (0xbb3b);
		crc16tab[95] = (0xab1a);
		crc16tab[96] = (0x6ca6);
		crc16tab[97] = (0x7c87);
		crc16tab[98] = (0x4ce4);
		crc16tab[99] = (0x5cc5);
		crc16tab[100] = (0x2c22);
		crc16tab[101] = (0x3c03);
		crc16tab[102] = (0x0c60);
		crc16tab[103] = (0x1c41);
		crc16tab[104] = (0xedae);
		crc16tab[105] = (0xfd8f);
		crc16tab[106] = (0xcdec);
		crc16tab[107] = (0xddcd);
		crc16tab[108] = (0xad2a);
		crc16tab[109] = (0xbd0b);
		crc16tab[110] = (0x8d68);
		crc16tab[111] = (0x9d49);
		crc16tab[112] = (0x7e97);
		crc16tab[113] = (0x6eb6);
		crc16tab[114] = (0x5ed5);
		crc16tab[115] = (0x4ef4);
		crc16tab[116] = (0x3e13);
		crc16tab[117] = (0x2e32);
		crc16tab[118] = (0x1e51);
		crc16tab[119] = (0x0e70);
		crc16tab[120] = (0xff9f);
		crc16tab[121] = (0xefbe);
		crc16tab[122] = (0xdfdd);
		crc16tab[123] = (0xcffc);
		crc16tab[124] = (0xbf1b);
		crc16tab[125] = (0xaf3a);
		crc16tab[126] = (0x9f59);
		crc16tab[127] = (0x8f78);
		crc16tab[128] = (0x9188);
		crc16tab[129] = (0x81a9);
		crc16tab[130] = (0xb1ca);
		crc16tab[131] = (0xa1eb);
		crc16tab[132] = (0xd10c);
		crc16tab[133] = (0xc12d);
		crc16tab[134] = (0xf14e);
		crc16tab[135] = (0xe16f);
		crc16tab[136] = (0x1080);
		crc16tab[137] = (0x00a1);
		crc16tab[138] = (0x30c2);
		crc16tab[139] = (0x20e3);
		crc16tab[140] = (0x5004);
		crc16tab[141] = (0x4025);
		crc16tab[142] = (0x7046);
		crc16tab[143] = (0x6067);
		crc16tab[144] = (0x83b9);
		crc16tab[145] = (0x9398);
		crc16tab[146] = (0xa3fb);
		crc16tab[147] = (0xb3da);
		crc16tab[148] = (0xc33d);
		crc16tab[149] = (0xd31c);
		crc16tab[150] = (0xe37f);
		crc16tab[151] = (0xf35e);
		crc16tab[152] = (0x02b1);
		crc16tab[153] = (0x1290);
		crc16tab[154] = (0x22f3);
		crc16tab[155] = (0x32d2);
		crc16tab[156] = (0x4235);
		crc16tab[157] = (0x5214);
		crc16tab[158] = (0x6277);
		crc16tab[159] = (0x7256);
		crc16tab[160] = (0xb5ea);
		crc16tab[161] = (0xa5cb);
		crc16tab[162] = (0x95a8);
		crc16tab[163] = (0x8589);
		crc16tab[164] = (0xf56e);
		crc16tab[165] = (0xe54f);
		crc16tab[166] = (0xd52c);
		crc16tab[167] = (0xc50d);
		crc16tab[168] = (0x34e2);
		crc16tab[169] = (0x24c3);
		crc16tab[170] = (0x14a0);
		crc16tab[171] = (0x0481);
		crc16tab[172] = (0x7466);
		crc16tab[173] = (0x6447);
		crc16tab[174] = (0x5424);
		crc16tab[175] = (0x4405);
		crc16tab[176] = (0xa7db);
		crc16tab[177] = (0xb7fa);
		crc16tab[178] = (0x8799);
		crc16tab[179] = (0x97b8);
		crc16tab[180] = (0xe75f);
		crc16tab[181] = (0xf77e);
		crc16tab[182] = (0xc71d);
		crc16tab[183] = (0xd73c);
		crc16tab[184] = (0x26d3);
		crc16tab[185] = (0x36f2);
		crc16tab[186] = (0x0691);
		crc16tab[187] = (0x16b0);
		crc16tab[188] = (0x6657);
		crc16tab[189] = (0x7676);
		crc16tab[190] = (0x4615);
		crc16tab[191] = (0x5634);
		crc16tab[192] = (0xd94c);
		crc16tab[193] = (0xc96d);
		crc16tab[194] = (0xf90e);
		crc16tab[195] = (0xe92f);
		crc16tab[196] = (0x99c8);
		crc16tab[197] = (0x89e9);
		crc16tab[198] = (0xb98a);
		crc16tab[199] = (0xa9ab);
		crc16tab[200] = (0x5844);
		crc16tab[201] = (0x4865);
		crc16tab[202] = (0x7806);
		crc16tab[203] = (0x6827);
		crc16tab[204] = (0x18c0);
		crc16tab[205] = (0x08e1);
		crc16tab[206] = (0x3882);
		crc16tab[207] = (0x28a3);
		crc16tab[208] = (0xcb7d);
		crc16tab[209] = (0xdb5c);
		crc16tab[210] = (0xeb3f);
		crc16tab[211] = (0xfb1e);
		crc16tab[212] = (0x8bf9);
		crc16tab[213] = (0x9bd8);
		crc16tab[214] = (0xabbb);
		crc16tab[215] = (0xbb9a);
		crc16tab[216] = (0x4a75);
		crc16tab[217] = (0x5a54);
		crc16tab[218] = (0x6a37);
		crc16tab[219] = (0x7a16);
		crc16tab[220] = (0x0af1);
		crc16tab[221] = (0x1ad0);
		crc16tab[222] = (0x2ab3);
		crc16tab[223] = (0x3a92);
		crc16tab[224] = (0xfd2e);
		crc16tab[225] = (0xed0f);
		crc16tab[226] = (0xdd6c);
		crc16tab[227] = (0xcd4d);
		crc16tab[228] = (0xbdaa);
		crc16tab[229] = (0xad8b);
		crc16tab[230] = (0x9de8);
		crc16tab[231] = (0x8dc9);
		crc16tab[232] = (0x7c26);
		crc16tab[233] = (0x6c07);
		crc16tab[234] = (0x5c64);
		crc16tab[235] = (0x4c45);
		crc16tab[236] = (0x3ca2);
		crc16tab[237] = (0x2c83);
		crc16tab[238] = (0x1ce0);
		crc16tab[239] = (0x0cc1);
		crc16tab[240] = (0xef1f);
		crc16tab[241] = (0xff3e);
		crc16tab[242] = (0xcf5d);
		crc16tab[243] = (0xdf7c);
		crc16tab[244] = (0xaf9b);
		crc16tab[245] = (0xbfba);
		crc16tab[246] = (0x8fd9);
		crc16tab[247] = (0x9ff8);
		crc16tab[248] = (0x6e17);
		crc16tab[249] = (0x7e36);
		crc16tab[250] = (0x4e55);
		crc16tab[251] = (0x5e74);
		crc16tab[252] = (0x2e93);
		crc16tab[253] = (0x3eb2);
		crc16tab[254] = (0x0ed1);
		crc16tab[255] = (0x1ef0);

		// Each step XORs the checksum's second byte with the character and keeps the low 8 bits as
		// the table index. A character above 255 therefore adds only its low byte. Bits above 15
		// pile up in crc, but they never reach the index or the nibbles that getEigenValue reads.
		for (counter = 0; counter < len; counter++)
			crc = (crc << 8) ^ crc16tab[((crc >> 8) ^ (int) buf[counter])
					& 0x00FF];
	
		return crc;
	}
	
	/**
	 * Requires nPasslen to be no more than the array length; "ABCD" gives 65*1 + 66*2 + 67*3 +
	 * 68*4 = 670.
	 */
	static final int getWeightedTotalSum(char[] passWord, int nPasslen) {
		int iCnt;
		int nSum = 0;

		for (iCnt = 0; iCnt < nPasslen; iCnt++)
			nSum += (passWord[iCnt] * (iCnt + 1));

		return nSum;
	}

	/**
	 * Plain sum of the first nPasslen characters; "ABCD" gives 266.
	 */
	final static int getTotalSum(char[] passWord, int nPasslen) {
		int iCnt;
		int nSum = 0;

		for (iCnt = 0; iCnt < nPasslen; iCnt++)
			nSum += (passWord[iCnt]);

		return nSum;
	}

	/**
	 * An id longer than 16 characters makes the copy throw ArrayIndexOutOfBoundsException. A
	 * shorter one is padded with zeros, which add nothing to the sums but still feed the checksum.
	 */
	public static String getEigenValue(String DeviceId) {
		int j;
		int nCrcNum;
		
		int FirstValue = 0;
		int SecondValue = 0;
		int ThirdValue = 0;
		int FourthValue = 0;		
		char InputValueChar[] = new char[16];

		for (int i = 0; i < InputValueChar.length; i++) {
			InputValueChar[i] = 0;
		}

		for (int i = 0; i < DeviceId.length(); i++) {
			InputValueChar[i] = DeviceId.charAt(i);
		}

		// Character j goes to the sum picked by j % 4, so index 5 adds to SecondValue and index 14
		// to ThirdValue.
		for (j = 0; j < InputValueChar.length; j++) {
			if (j % 4 == 0)
				FirstValue += InputValueChar[j];
			else if (j % 4 == 1)
				SecondValue += InputValueChar[j];
			else if (j % 4 == 2)
				ThirdValue += InputValueChar[j];
			else
				FourthValue += InputValueChar[j];
		}

		nCrcNum = crc16(InputValueChar, 16);

		// Each letter is (checksum nibble + group sum) % 26 + 'A'; for example nibble 3 with
		// FirstValue 100 gives 103 % 26 = 25, which is 'Z'.
		final String id = String.valueOf((char) (((nCrcNum & 0x0f) + FirstValue) % 26 + 'A')).toUpperCase()
				+ String.valueOf((char) ((((nCrcNum >> 4) & 0x0f) + SecondValue) % 26 + 'A')).toUpperCase()
				+ String.valueOf((char) ((((nCrcNum >> 8) & 0x0f) + ThirdValue) % 26 + 'A')).toUpperCase()
				+ String.valueOf((char) ((((nCrcNum >> 12) & 0x0f) + FourthValue) % 26 + 'A')).toUpperCase();

		return id;
	}	
}
