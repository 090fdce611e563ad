/*
 * Static string helpers centred on numeric text. They give quick number and date shape tests and
 * compare numeric strings by sign, exponent and significant digits without parsing them into
 * numbers. They also quote CSV fields, tab-prefixing values that pass the number or date test, and
 * provide substring replacement, padding, BigDecimal formatting and null-tolerant summing.
 * compareStringNumber normalises each operand through scientificNumber and uses compare for the
 * digit step.
 */
package com.solrinix.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * 字符串内容处理工具类，多为静态方法 
 */
public class StringKit {
	private StringKit(){}
	/**
	 * 验证str的值是否不是数值
	 * @param str 需验证的字符串
	 * @return 不是数值时返回true
	 */
	public static boolean notNumber(String str) {
		// Scans an optional leading sign, digits and at most one point, then an optional exponent,
		// then at most one f/F/d/D suffix. "-1.5e3" and "3f" give false; "1.2.3", "." and "12x"
		// give true.
		int i = 0, l = str.length(), digitCount = 0;
		boolean decimalPoint = false;
		char ch;
		findDigit: while (i<l) {
			switch (ch=str.charAt(i)) {
			case '-':
			case '+':
				if (i>0) return true;
				break;
			case '.':
				if(decimalPoint)return true;
				decimalPoint = true;
				break;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			    digitCount++;
			    break;
			default:
				break findDigit;
			}
			i++;
		}
	    if (digitCount == 0) {
	    	return true;
	    }
	    // For "1e" this branch is skipped, because 'e' is the last char, and the final test treats
	    // it as trailing text, giving true.
	    if (i < l-1 && (str.charAt(i) == 'e' || str.charAt(i) == 'E')) {
	    	char ch1 = str.charAt(++i);
	    	if (ch1 == '-' || ch1 == '+') {
	    		i++;
	    	}
	    	/* 指数部分没有数字 */
	    	if (i >= l) return true;
	    	int expPos = i;
	    	do {
	    		ch1 = str.charAt(i++);
	    		if (ch1 < '0' || ch1 > '9') {
	    			i--;
	    			break;
	    		}
	    	}
		    while (i<l);
	    	if (i==expPos) return true;
	    }
	    // Returns false only when the whole string was consumed, or when exactly one suffix char
	    // remains.
	    return  i<l&&(i!=l-1||(str.charAt(i) != 'f'&&str.charAt(i) != 'F'&&str.charAt(i) != 'd'&&str.charAt(i) != 'D'));
	}
	/**
	 * 验证str的值是否不是日期
	 * @param str 需验证的字符串
	 * @return 不是日期时返回true
	 */
	public static boolean notDate(String str){
		// Accepts runs of 1 to 4 digits joined by single non-digit chars, with digits at both
		// ends. "1-2-3" gives words 3 and separators 2, so false. "12--3", "-12", "12-" and
		// "12345" give true. Any non-digit counts as a separator, so "1a2" and a plain "123" also
		// pass as dates.
		int i = 0, l = str.length(), digitLen = 0, sepCount = 0, wordCount = 0, lastNumIndex = -1;
		char ch;
		while(i<l){
			if((ch = str.charAt(i))<'0'||ch>'9'){/* 不是数字 */
				if(digitLen>0){
					digitLen = 0;
					wordCount++;
				}
				if(i-lastNumIndex!=1)return true;
				sepCount++;
			}else{
				if(++digitLen>4)return true;
				lastNumIndex = i;
			}
			i++;
		}
		if(i-lastNumIndex==1){
			wordCount++;
		}
		return wordCount-sepCount!=1;
	}
	/**
	 * 比较两个数值字符串的大小，空串小于非空串
	 * @param str1 左边数据
	 * @param str2 右边数据
	 * @return 负数 str1<str2; 0 str1==str2; 正数 str1>str2
	 */
	public static int compareStringNumber(String str1, String str2){
		if(str1.length() == 0){
			return str2.length() > 0 ? -1 : 0 ;//左边为空，右边非空为小，否则为等
		}else if(str2.length() == 0){
			return 1;//左边非空，右边为空为大
		}
		int
			mask1 = str1.charAt(0) == '-' ? -1 : 1, //-1表示负数, 1表示正数
			mask2 = str2.charAt(0) == '-' ? -1 : 1;
		
		// Signs differ exactly when one mask is -1 and the other 1; the negative side is smaller,
		// so the result is mask1.
		if((mask1^mask2) < 0)//异号
			return mask1;
		
		int[] //指数、有效数字长度
			eIndex1 = new int[2], 
			eIndex2 = new int[2];
		char[] 
			data1 = scientificNumber(str1, eIndex1),
			data2 = scientificNumber(str2, eIndex2);
		//先比较指数大小
		int index1 = eIndex1[0], index2 = eIndex2[0];
		if(index1 != index2){
			// A larger exponent means a larger magnitude, and mask1 flips the result for
			// negatives: "-100" vs "-5" has exponents 2 and 0, giving -1.
			return (index1 > index2 ? 1 : -1 ) * mask1;
		}

		// Trailing zeros never reach the digit buffer, so "1.20" and "1.2" both become "12" with
		// exponent 0 and compare as equal.
		return mask1 * compare(data1, eIndex1[1], data2, eIndex2[1]);
	}
	/**
	 * 把数值字符串转换成E记方式
	 * @param str 数值字符串
	 * @param eIndex 返回时eIndex[0]为指数，eIndex[1]为有效数字个数
	 * @return 有效数字字符
	 */
	public static char[] scientificNumber(String str, int[] eIndex){
		// Trace "0.0305": leading zeros 2, point at 1, digits "305" once the inner zero is
		// flushed, and exponent 1-2-1 = -2, meaning 3.05e-2. For "-12.5" the point index is
		// reduced by one for the sign, giving exponent 1.
		char[] data = new char[str.length()];
		int actualSize = 0, len = str.length(), i = 0, leadingZeros = 0, zeroCount = 0, pointPos = -1;
		boolean notDigit = false;
		char ch;
		findDigit: while (i<len) {
			switch (ch=str.charAt(i)) {
			case '-':
			case '+':
				if (i>0) throw new NumberFormatException(str);
				notDigit = true;
				break;
			case '.':
				if(pointPos>-1) throw new NumberFormatException("multiple points");//小数点有且只有1次
				pointPos = notDigit?i-1:i;//数字前 含有数字符号
				break;
			case '0':
				if(actualSize == 0)leadingZeros++;//把前导0去掉
				else zeroCount++;
				break;
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				// Zeros after the first nonzero digit are held back and flushed only before a
				// later nonzero digit; this is what drops trailing zeros.
				while(zeroCount>0){/* 补充中间的零 */
					data[actualSize++]='0';
					zeroCount--;
				}
				data[actualSize++] = ch;
				break;
			default:
				break findDigit;
			}
			i++;
		}
		int exponent;
		if(actualSize == 0 && leadingZeros>0){//没有非零数字,表示数值为0
			actualSize++;
			data[0] = '0';
			//数值0的指数取最小值
			exponent = Integer.MIN_VALUE;
		}else{
			//有小数点时由小数点位置及前导0个数确定指数，否则由整数位数确定
			exponent = (pointPos >-1?pointPos - leadingZeros:actualSize+zeroCount) - 1;
		}
		
		if (i < len-1 && (str.charAt(i) == 'e' || str.charAt(i) == 'E')) {
			int sign = 1, newExp = 0;
			ch = str.charAt(++i);
			// The fall-through from '-' into '+' is what skips the sign char after setting sign to
			// -1.
			switch(ch){
			case '-':
				sign = -1;
			case '+':
				i++;
			default:
				break;
			}
			
			int expPos = i;
			boolean overflow = false;
			while (i<len) {
		        ch = str.charAt(i++);
		        //遇到非数字字符时指数部分结束
		        if (ch < '0' || ch > '9') {
		        	i--;
		            break;
		        }
		        newExp = newExp * 10 + ( ch - '0');
		        if(newExp<0){
		        	overflow = true;// overflow
		        	break;
		        }
			}
			if (i==expPos) throw new NumberFormatException(str);
			
			int maxExponent = Integer.MAX_VALUE - actualSize - zeroCount;

			// An overflowing or huge exponent is clamped to plus or minus (Integer.MAX_VALUE -
			// actualSize - zeroCount) instead of wrapping.
			if (exponent == Integer.MIN_VALUE) {
				//数值0的指数保持最小值
			} else if (overflow || newExp > maxExponent){
				exponent = sign * maxExponent;
			}else{
				exponent += sign * newExp;
			}
		}
		if(i<len&&(i!=len-1||(str.charAt(i)!= 'f'&&str.charAt(i)!= 'F'&&str.charAt(i)!= 'd'&&str.charAt(i)!= 'D')))
			throw new NumberFormatException(str);//数字后面允许加f、F、d或者D
	    eIndex[0] = exponent;
	    eIndex[1] = actualSize;
		// The returned array is str.length() long; only the first eIndex[1] chars are meaningful.
		return data;
	}
	/**
	 * 逐字符比较两个串的公共长度部分，如果都相等，比较长度
	 * @return 负数、0或正数
	 */
	public static int compare(char[] buff1, int actualSize1, char[] buff2, int actualSize2)
	{
		int len = Math.min(actualSize1, actualSize2), i=0;
		while(i<len){
			char n1 = buff1[i];
			char n2 = buff2[i];
			if(n1 != n2){
				return n1 - n2;
			}
			i++;
		}
		// With equal exponents and equal shared digits, the longer sequence is larger because it
		// has extra nonzero digits: "125" vs "12" gives 1.
		if (actualSize1!=actualSize2){
			return actualSize1 > actualSize2 ? 1: -1;
		}
		return 0;
	}

	/**
	 * 把串处理成逗号分隔符文本格式 
	 * @param str 处理前的字符串，如果包含sep,quote或者换行字符，最后返回的字符串将用双引号括起
	 * @param sep 分隔符，一般","
	 * @return CSV字段文本
	 */
	public static String toCSVString(String str,char sep){
		int i=0, len = str == null ? 0 : str.length();
		StringBuffer buffer = null;
		if(len==0) return "";
		//非数字非日期，按文本输出
		if(notNumber(str)&&notDate(str)){
			char ch;
			/* 以单引号开头时再加一个单引号 */
			if (str.charAt(i)=='\''){
				str = "'".concat(str);
				i++;
				len++;
			}
			/* 含分隔符、引号或换行时用双引号括起，引号加倍，tab换成空格 */
			while(i<len){
				ch = str.charAt(i++);
				// Every special char listed is at most ',', so the cheap range test skips most
				// text. A comma triggers quoting even when sep is something else.
				if(ch==sep||(ch<=','&&(ch=='\"'||ch==','||ch=='\r'||ch=='\n'||ch=='\t'))){
					// A tab alone starts quoting only when sep is a space. Otherwise every tab is
					// replaced by a space in str, and later substrings then copy the replaced
					// text.
					if(buffer == null && (ch!='\t'||sep==' ')){
						 buffer = new StringBuffer(len+(ch=='\"'?3:2));
						 buffer.append('\"').append(str.substring(0, i-1));
					}
					if(ch=='\t'){
						if(buffer!=null){
							ch = ' ';
						}else{
							str = str.replace(ch, ' ');
						}
					}else if(ch=='\"')buffer.append('\"');
				}
				if(buffer!=null){
					buffer.append(ch);
				}
			}
			return buffer==null?str:buffer.append('\"').toString();
		}
		/* 数字或日期串前加tab */
		return sep=='\t'?new StringBuffer(len + 3).append('\"').append('\t').append(str).append('\"').toString(): new StringBuffer(len + 1).append('\t').append(str).toString();
	}
	/**
	 * 功能：从str中查找数字串
	 * @param str 需处理的串
	 * @param startpos startpos[0]为开始位置，返回时为数字串的结束位置
	 * @param precisionFlag 是否允许小数
	 * @return 数字串的开始位置
	 */
	public static int searchNumberStr(String str,int[] startpos,boolean precisionFlag)
	{
		int l = str.length(), start;
		char ch;
		/* 跳到第1个数字、负号或(允许小数时)小数点 */
		while(startpos[0]<l&&!Character.isDigit(ch=str.charAt(startpos[0]))&&ch!='-'&&(ch!='.'||!precisionFlag)){
			startpos[0]++;
		}
		start = startpos[0];
		if(startpos[0]<l&&(ch = str.charAt(startpos[0]))=='-')startpos[0]++;
		while(startpos[0]<l&&Character.isDigit(ch=str.charAt(startpos[0])))startpos[0]++;/* 搜索整数位 */
		if(precisionFlag&&startpos[0]<l&&str.charAt(startpos[0])=='.'){
			startpos[0]++;/* 搜索小数点后的数字 */
			while(startpos[0]<l&&Character.isDigit(str.charAt(startpos[0])))
				startpos[0]++;
		}
		//只有1个非数字字符时跳过它
		if(startpos[0]-start==1&&!Character.isDigit(str.charAt(start))){
			start++;
		}else if(startpos[0]-start==2&&str.charAt(start)=='-'&&str.charAt(start+1)=='.'){
			//只有"-."时跳过
			start += 2;
		}
		return start;
	}
	/**
	 * 将串str中的q字符串换成z字符串
	 * @param str 作为母体的字符串
	 * @param q 被换掉的字符串
	 * @param z 替换q字符串位置的串
	 * @return 替换后的字符串
	 */
	public static String replace(String str, String q, String z){
		int startpos = 0, cutLen = q.length(), idx, delta = 0;
        if(cutLen<1) return str;
        int lengthChange = z.length()-cutLen;//每次替换后的长度变化
        StringBuffer buffer = null;
        // Matches are searched in the unchanged str, so text inserted from z is never matched
        // again; delta shifts each index into the buffer. With "a-b-c", "-" and "--", delta grows
        // by 1 per match, giving "a--b--c".
        while((idx = str.indexOf(q, startpos))>=0){
            if(buffer==null)
                buffer = new StringBuffer(str);
            buffer.replace(idx+delta, idx+delta+cutLen, z);
            startpos = idx+cutLen;
            delta += lengthChange;
        }
        return buffer!=null?buffer.toString():str;
	}
    /**
     * 将字符串str的长度变成至少pos, 其它地方填入填充字符fillChar
     * @param str 原字符串
     * @param pos 长度至少达到pos
     * @param fillChar 填充字符
     * @param forwardFill true:填充字符放在前面，右对齐;否则填充字符放在后面，左对齐
     * @return 填充后的字符串
     */
    public static String paddingChar(String str, int pos, char fillChar, boolean forwardFill){
        // Never truncates: ("7",3,'0',true) gives "007", and false gives "700".
        if(str.length()>=pos)
            return str;
        char[] chars = new char[pos];
        int chars2fillLen = pos - str.length();
        str.getChars(0, str.length(), chars, forwardFill?chars2fillLen:0);
        Arrays.fill(chars, forwardFill?0:str.length(), forwardFill?chars2fillLen:chars.length, fillChar);
        return new String(chars);
    }
	/**
	 * 输出BigDecimal数值
	 * @param bigValue 数值
	 * @param reserveTailZeros 是否尾部0显示
	 * @return 数值
	 */
    public static String toString(BigDecimal bigValue, boolean reserveTailZeros){
    	int scale = bigValue.scale();
    	BigInteger unscaled = bigValue.unscaledValue();
		if(scale<=0){//负的小数位数（如去掉尾部0的整数）表示整数
			return bigValue.toBigInteger().toString();
		}
		String str = unscaled.abs().toString();
		int sign = unscaled.signum();
		// digit is the number of integer places: unscaled -1234 with scale 2 gives digit 2 and
		// "-12.34"; unscaled 5 with scale 3 gives digit -2 and "0.005".
		int strLen = str.length(), digit = strLen -  scale;
		if(digit==0){
			if(!reserveTailZeros){
				int i = strLen - 1;
				while(i>=0&&str.charAt(i)=='0'){
					strLen--;
					i--;
				}
				// An all-zero fraction such as unscaled 0 with scale 1 trims to nothing and
				// returns "0".
				if (strLen==0) return "0";
				if(strLen<str.length())
					str = str.substring(0, strLen);
			}
			return new StringBuffer(sign < 0 ? "-0." : "0.").append(str).toString();
		}
		StringBuffer buffer;
		if(digit>0){
			buffer = new StringBuffer(str);
			buffer.insert(digit, '.');
			if(sign < 0) buffer.insert(0, '-');
		}else{
			//小数点后的前导0部分
			buffer = new StringBuffer(3 - digit + str.length());
			buffer.append(sign < 0 ? "-0." : "0.");
			for(int i = 0; i < -digit; i++){
				buffer.append('0');
			}
			buffer.append(str);
		}
		if(reserveTailZeros){
			return buffer.toString();
		}
		//去掉尾部0，小数部分全为0时连小数点一起去掉
		int i = buffer.length()-1;
		char ch;
		// '.' sorts below '0', so trimming deletes trailing zeros and then the point itself,
		// stopping at the first nonzero digit: "12.500" gives "12.5", "3.00" gives "3".
		while(i>=0){
			ch = buffer.charAt(i);
			if(ch<='0')
				buffer.deleteCharAt(i);
			if(ch!='0')
				break;
			i--;
		}
		return buffer.toString();
    }

    public static final BigDecimal ZERO = new BigDecimal(0.0);
    public static BigDecimal bigDecimalValue(Object bigObject){
        // null and "" map to ZERO; any other non-BigDecimal is parsed from its toString, which
        // throws NumberFormatException on non-numeric text.
        return bigObject instanceof BigDecimal ? (BigDecimal)bigObject : (bigObject==null || bigObject.equals("")) ? ZERO: new BigDecimal(bigObject.toString());
    }

    public static BigDecimal sumDecimal(Object b1, Object b2){
    	return sum(bigDecimalValue(b1), bigDecimalValue(b2));
    }
 
    public static BigDecimal sum(BigDecimal b1, BigDecimal b2){
    	// Only this exact ZERO instance, by reference, or null is short-circuited, and the other
    	// operand is returned as is. Other zero values are simply added, so sum(null,null) gives
    	// ZERO.
    	return  b1==ZERO||b1==null ? (b2==ZERO||b2==null ? ZERO : b2) : ((b2==ZERO ||b2==null? b1 : b1.add(b2)));
    }
}
