package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * <p>
 * 字符串资源读取器。
 * </p>
 * 无法获得资源文件的大小，读取缓冲区固定为 65536 字节。
 */
public final class ResourceReader {

	/** 主字符串资源 */
	public static String[] primaryStrings = null;
	/** 次字符串资源 */
	public static String[] secondaryStrings = null;

	/**
	 * 读取字符串字典文件。
	 * @param name 字符串字典文件名
	 * @return 字符串字典的一维字符串数组
	 */
	public static String[] readStringArray(String name) {
		// 返回的字符串数组
		String[] r = null;
		// 字节缓冲区
		byte[] b = null;
		// 缓冲区全部数据
		byte[] data = null;
		// 字节数组
		ByteArrayInputStream bais = null;
		// 数据字节流
		DataInputStream dis = null;
		try {
			// The resource must fit in 65536 bytes. Its layout is an int count followed by that
			// many writeUTF strings.
			InputStream is = "".getClass().getResourceAsStream(name);
			b = new byte[65536];
			int n, c = 0;
			while (c < b.length && (n = is.read(b, c, b.length - c)) != -1) {
				c += n;
			}
			is.close();
			data = new byte[c];
			System.arraycopy(b, 0, data, 0, c);
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			// 字符串个数
			int count = dis.readInt();
			// A negative count yields null. A read error after this point returns the partly
			// filled array.
			if (count < 0) return null;
			r = new String[count];
			for (int i = 0; i < count; i++)
				r[i] = dis.readUTF();
			dis.close();
			dis = null;
		} catch (Exception e) {
		}
		return r;
	}

	/**
	 * <p>
	 * 读取字符串字典文件，获得第 index 个字符串。
	 * </p>
	 * 
	 * @return 第 index 个字符串
	 */
	public static String readStringAt(String name, int index) {
		// 数据字节流
		DataInputStream dis = null;
		String s = null;
		// 字符串个数
		int count;
		try {
			InputStream is = "".getClass().getResourceAsStream(name);
			dis = new DataInputStream(is);
			count = dis.readInt();
			if (count < 0) return null;
			for (int i = 0; i < count; i++) {
				// An index that is negative or not below the count leaves s null.
				if (index == i) {
					s = dis.readUTF();
					break;
				} else dis.readUTF();
			}
			dis.close();
			dis = null;
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * <p>
	 * 读取字符串字典文件。
	 * </p>
	 * 
	 * @param name 资源文件名
	 * @return 字符串字典的一维字符串数组
	 */
	public static String[] readShortStringArray(String name) {
		// 返回的字符串数组
		String[] result = null;
		// 流
		InputStream is = null;
		DataInputStream dis = null;
		try {
			is = "".getClass().getResourceAsStream(name);
			dis = new DataInputStream(is);
			// 头部值，由它算出参数个数
			short header = dis.readShort();
			// The header is the byte offset of the string count. For example, header 10 gives 4
			// shorts (8 bytes, the header included), and the count follows at byte 8. A header of
			// 2 or less makes the store below throw, so null is returned.
			int arrayLength = (header - 2) >> 1;
			// 第一个元素保存头部值
			short[] arrayParams = new short[arrayLength];
			arrayParams[0] = header;
			// 第一个元素已经读过，所以从 1 开始
			for (int i = 1; i < arrayLength; i++) {
				// These values are read only to skip past them and are not returned.
				arrayParams[i] = dis.readShort();
			}
			// 字符串个数
			int count = dis.readShort();
			result = new String[count];
			for (int i = 0; i < count; i++) {
				result[i] = dis.readUTF();
			}
			dis.close();
			dis = null;
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * <p>
	 * 把字符串中的 %U 依次替换成 replaceWords 中的字符串，每个字符串替换一处。
	 * </p>
	 * 
	 * @param sourceString 字符串字典中的某一个字符串
	 * @param replaceWords 需要替换的字符串
	 * @return 替换后的字符串
	 */
	public static String replacePlaceholders(String sourceString, String[] replaceWords) {
		String r = new String(sourceString);
		// 循环替换字符串
		for (int i = 0; i < replaceWords.length; i++)
			r = replaceAll(r, "%U", replaceWords[i], false);
		return r;
	}

	/**
	 * <p>
	 * 把字符串中所有的 %U 替换成 replaceWords。
	 * </p>
	 */
	public static String replacePlaceholder(String sourceString, String replaceWords) {
		return replaceAll(sourceString, "%U", replaceWords, true);
	}

	/**
	 * <p>
	 * 替换匹配的字符串。
	 * </p>
	 * 
	 * @param sourceString 默认的字符串
	 * @param target 替换参数
	 * @param replaceWords 替换字符串
	 * @param all 是否替换全部匹配的字符串，否则只替换第一个
	 * @return 替换后的字符串
	 */
	public static String replaceAll(
									String sourceString,
									String target,
									String replaceWords,
									boolean all) {
		String str = sourceString;
		int index, from = 0;
		while ((index = str.indexOf(target, from)) != -1) {
			str = str.substring(0, index) + replaceWords
						+ str.substring(index + target.length());
			from = index + replaceWords.length();
			if (!all) break;
		}
		return str;
	}
}
