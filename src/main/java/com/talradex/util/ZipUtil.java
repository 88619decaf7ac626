/*
 * Writes the given paths into one zip archive at toPath + z_name. compress opens the streams and
 * hands each path, with its parent directory, to zipEntry. zipEntry walks directories recursively
 * and copies each file into an entry named relative to that parent. Errors are printed and not
 * rethrown, so the caller gets no signal of a failed file or archive.
 */
package com.talradex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/** zip 파일 적재 */
	public static void compress(String[] files, String toPath, String z_name) {
		BufferedOutputStream bos = null;
		ZipOutputStream out = null;
		try {
			// toPath and z_name are joined without a separator, so toPath must already end with
			// one.
			bos = new BufferedOutputStream(new FileOutputStream(toPath + z_name));
			out = new ZipOutputStream(bos);
			// 해당 level은 0~9까지 지정이 가능 숫자가 높을수록 압축률이 높아지지만, 작업 속도가 저하 될 수 있음.
			out.setLevel(8);

			for(int i = 0; i < files.length; i++) {
				File srcFile = new File(files[i]);
				// A missing source path is created as an empty file, so it becomes a zero-length
				// entry.
				if (!srcFile.exists()) { srcFile.createNewFile(); }
				// Each path must contain a separator. Its parent is everything before the last
				// one, so "/data/logs/a.txt" gives "/data/logs".
				int indexNum = files[i].lastIndexOf(File.separatorChar);
				String srcPath = files[i].substring(0, indexNum);
				zipEntry(srcFile, srcPath, out);
			}
			// finish writes the archive's central directory before the streams are closed.
			out.finish();
		} catch (Exception e) {
			CommonUtil.print(e);
		} finally {
			if (out != null) try { out.close(); } catch (IOException e) {}
			if (bos != null) try { bos.close(); } catch (IOException e) {}
		}
	}

	/** zip 파일 Entry 적재 */
	private static void zipEntry(File srcFile, String srcPath, ZipOutputStream out) {
		try {
			if (srcFile.isDirectory()) {
				File[] files = srcFile.listFiles();
				for (int i = 0; i < files.length; i++) {
					zipEntry(files[i], srcPath, out);
				}
			} else {
				BufferedInputStream bis = null;
				try {
					byte[] buf = new byte[2048];
					String filePath = srcFile.getPath();
					// Drops srcPath and the next separator from the name, so
					// "/data/logs/sub/b.txt" with srcPath "/data/logs" becomes "sub/b.txt", which
					// keeps folder structure inside the archive.
					ZipEntry zentry = new ZipEntry(filePath.substring(srcPath.length()+ 1,filePath.length()));
					zentry.setTime(srcFile.lastModified());
					out.putNextEntry(zentry);
					bis = new BufferedInputStream(new FileInputStream(srcFile));
					int cnt = 0;
					// Copies in 2048-byte chunks until read returns -1 at end of file.
					while ((cnt = bis.read(buf, 0, buf.length)) != -1) {
						out.write(buf, 0, cnt);
					}
					out.closeEntry();
				} catch (Exception e) {
    				CommonUtil.print(e);
    			} finally {
					if (bis != null) try { bis.close(); } catch (IOException e) {}
				}
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}

}
