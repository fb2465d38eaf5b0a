/*
 * Static helpers over java.io.File and raw streams. Path-based calls create, list and delete files
 * and directories. A java.io.File object is the handle that openFile returns and that
 * openInputStream, openOutputStream, getFileDir, listFiles and closeFile accept. The readFile and
 * writeFile variants move bytes between an already opened stream and an array, and they leave that
 * stream open for the caller. Files packaged with the app are reached through Main's assets or the
 * class path, and failures mostly surface as null, false or -1 results rather than exceptions.
 */
package com.brivarel.util;

import com.brivarel.entry.Main;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

public class File {
	/**
	 * Set once by the static initializer below, from whether the FileConnection version system
	 * property is present; none of the methods in this class read it.
	 */
	public static boolean isSupported = false;

	private static final String FILEVERSION = "microedition.io.file.FileConnection.version";

	static {
		String version = System.getProperty(FILEVERSION);
		if (version == null) isSupported = false;
		else isSupported = true;
	}

	public static Vector listRoots() {
		Vector drivers;

		try {
			// An exception while listing the roots yields null rather than an empty Vector.
			java.io.File[] roots = java.io.File.listRoots();
			drivers = new Vector();
			for (int i = 0; i < roots.length; i++) {
				drivers.addElement(roots[i]);
			}
		} catch (Exception e) {
			return null;
		}

		return drivers;
	}

	/**
	 * @param : uri 当前目录
	 * @return: 该目录下所有可写的子目录
	 */
	public static Vector listWritableSubDirs(String uri) {
		// Null or empty uri gives null, and so does a path whose listFiles returns null (not a
		// directory, or unreadable). Callers must therefore tell null apart from an empty Vector
		// meaning no writable subdirectories.
		if (uri == null || uri.equals("")) {
			return null;
		}

		Vector dirs = new Vector();
		try {
			java.io.File dir = new java.io.File(uri);
			java.io.File[] sub = dir.listFiles();
			if (sub == null) {
				return null;
			}

			for (int i = 0; i < sub.length; ++i) {
				java.io.File file = sub[i];
				// Only entries that are both directories and writable by this process are kept;
				// plain files are skipped.
				if (file.isDirectory() && file.canWrite()) {
					dirs.addElement(file);
				}
			}
		} catch (Exception e) {
			return null;
		}

		return dirs;
	}

	/**
	 * Returns the platform name separator, such as "/" on Unix-like systems, rather than searching
	 * for a root.
	 */
	public static String findWritableRoot() {
		return java.io.File.separator;
	}

	public static byte[] readFile(InputStream is) {
		// Reads the stream to its end in 4096-byte chunks and returns everything read. The stream
		// is not closed, so the caller still owns it. Null input, an exception or running out of
		// memory all give null rather than a partial array.
		byte[] bytes = null;
		if (is != null) {
			ByteArrayOutputStream fos = null;
			try {
				fos = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int length; (length = is.read(buffer)) != -1;) {
					fos.write(buffer, 0, length);
				}
				bytes = fos.toByteArray();
			} catch (OutOfMemoryError outofmem) {
				if (L.DEBUG) L.d("File", "Failed to read file [readFile]");
			} catch (Exception e) {
			} finally {
				try {
					if (fos != null) fos.close();
				} catch (Exception e1) {
				}
			}
			return bytes;
		} else {
			return bytes;
		}
	}

	/**
	 * 读文件，并可以设置偏移量offset和读取长度length
	 * 
	 * @param: InputStream is
	 * @param: int offset
	 * @param: int length
	 * @return: byte[]
	 */
	public static byte[] readFile(InputStream is, int offset, int length) {
		final int MAX_CHUNKSIZE = 4096; // 4k
		// Skips offset bytes, then reads at most length bytes, shrinking each request so it never
		// asks for more than remains. For length 10000 the requests are 4096, 4096 and 1808; a
		// short read only lowers the next request. End of stream returns what was read, length 0
		// gives an empty array, and a negative length or an exception gives null.
		byte[] bytes = null;

		if (is == null || length < 0) return null;

		ByteArrayOutputStream fos = null;
		try {
			fos = new ByteArrayOutputStream();
			byte[] buffer = new byte[(length < MAX_CHUNKSIZE) ? length
					: MAX_CHUNKSIZE];
			// Negative offsets are treated as zero.
			if (offset < 0) offset = 0;

			if (offset > 0) is.skip(offset);

			int chunksize = buffer.length;
			for (int len; (len = is.read(buffer, 0, chunksize)) != -1;) {
				fos.write(buffer, 0, len);
				length -= len;
				if (length > 0) {
					chunksize = (length < buffer.length) ? length
							: buffer.length;
				} else {
					break;
				}
			}
			bytes = fos.toByteArray();
		} catch (Exception e) {
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (Exception e2) {
			}
		}
		return bytes;
	}

	public static int writeFile(OutputStream os, byte[] data, int offset,
			int length) {
		// Writes length bytes of data from offset and flushes. It returns 0 when written, and -1
		// for null arguments, a failed size check or an exception. A negative offset becomes 0 and
		// a negative length means the rest of the array, so 100 bytes with offset 20 and length -1
		// write bytes 20 to 99.
		int ret = -1;

		if (data == null || os == null) {
			return ret;
		}

		if (offset <= -1) {
			offset = 0;
		}
		if (length <= -1) {
			length = data.length - offset;
		}

		// The write only runs when data.length is at least length minus offset; otherwise -1 comes
		// back with nothing written. A slice that passes but is out of range is rejected by
		// os.write and caught.
		if (data.length >= (length - offset)) {
			try {
				os.write(data, offset, length);
				os.flush();
				ret = 0;
			} catch (Exception e) {
				return ret;
			}
		}

		return ret;
	}

	public static int writeFile(OutputStream os, byte[] data) {
		// Writes the whole array through the four-argument form; null data or stream gives -1.
		int ret = -1;

		if (data == null || os == null) {
			return ret;
		}

		return writeFile(os, data, 0, data.length);
	}

	/**
	 * 删除指定路径下的文件
	 * 
	 * @param: String path
	 * @return: 0 -- 成功 < 0 -- 失败
	 */
	public static int deleteFile(String path) {
		// Returns 0 when the path is deleted or already absent, and -1 on failure. Directories go
		// to deleteDir, which calls back into deleteFile for each child, so the two methods
		// recurse through the whole tree.
		int ret = -1;
		int SUCC = 0;

		if (path == null || path.length() == 0) {
			return ret;
		}

		try {
			java.io.File file = new java.io.File(path);
			if (file != null) {
				// A missing path counts as success, so deleting the same path twice still returns
				// 0.
				if (!file.exists()) return 0;

				if (file.isDirectory()) {
					ret = deleteDir(path);
				} else {
					if (!file.delete()) {
						ret = -1;
					} else
						ret = SUCC;
				}
			}
		} catch (Exception e) {
			ret = -1;
		}

		return ret;
	}

	/**
	 * 获取文件名
	 */
	public static String getFileName(Object obj) {
		// Only java.io.File objects have a name here; anything else, including null, gives null.
		String name = null;
		if ((obj != null) && (obj instanceof java.io.File)) {
			name = ((java.io.File) obj).getName();
		}
		return name;
	}

	/**
	 * 打开文件
	 * 
	 * 注意，不要将此项用于"获取directory下的文件列表"
	 * 
	 * @param: String path
	 * @return: null 找不到该文件 或 文件路径为非法路径 other 返回该文件的opencon所建立的句柄
	 */
	public static Object openFile(String path) {
		// Passes force=true, so an existing file is returned as is and no new name is generated.
		return openFile(path, true);
	}

	/**
	 * 打开文件
	 * 
	 * 注意，不要将此项用于"获取directory下的文件列表"
	 * 
	 * @param: String path
	 * @param： boolean force 是否重写
	 * @return: null 找不到该文件 或 文件路径为非法路径 other 返回该文件的opencon所建立的句柄
	 */
	public static Object openFile(String path, boolean force) {
		// The handle is a java.io.File, and the file is created empty when it does not exist. With
		// force false and the file present, a path from StringUtil.generateFileName is tried
		// recursively, and each generated path that also exists triggers another round. An
		// exception such as a failed createNewFile gives null.
		Object openCon = null;
		if (path == null || path.length() == 0) {
			return openCon;
		}

		try {
			openCon = new java.io.File(path);
			if (openCon != null) {
				if (!((java.io.File) openCon).exists()) {
					// A missing file gets its parent directories from the text before the last "/",
					// if it has one, and is then created empty.
					if (path.lastIndexOf("/") > 0) createDir(path.substring(0, path.lastIndexOf("/")));
					((java.io.File) openCon).createNewFile();
				} else if (!force) {
					openCon = openFile(StringUtil.generateFileName(path),
							force);
				}
			}
		} catch (Exception e) {
			openCon = null;
		}
		return openCon;
	}

	/**
	 * 创建指定路径的文件夹
	 */
	public static int createDir(String dirName) {
		// Returns 0 when the directory already exists or mkdirs creates it along with missing
		// parents. It returns -1 for an empty name, a failed mkdirs (for example when a regular
		// file already has that path) or an exception.
		int ret = -1;

		if (dirName == null || (dirName.length() <= 0)) {
			return ret;
		}

		try {
			java.io.File newfile = new java.io.File(dirName);
			if (newfile.exists() && newfile.isDirectory()) {
				ret = 0;
			} else {
				ret = newfile.mkdirs() ? 0 : -1;
			}
		} catch (Exception e) {
			if (L.ERROR) {
				L.e("File", "exception in create dir " + dirName, e);
			}
			ret = -1;
		}

		return ret;
	}

	/**
	 * 删除指定路径下的文件夹
	 */
	public static int deleteDir(String path) {
		// Deletes children first, then the directory itself. The first child that fails stops the
		// walk with -1 and leaves the remaining entries in place. A path that is missing or not a
		// directory returns 0 without deleting anything; plain files are removed by deleteFile,
		// not here.
		int SUCC = 0;
		int ret = -1;

		if (path == null || (path.length() <= 0)) {
			return ret;
		}

		try {
			java.io.File file = new java.io.File(path);
			if (file.exists() && file.isDirectory()) {
				String[] files = file.list();
				for (int i = 0; i < files.length; i++) {
					// A trailing "/" is added once, so "a/b" and "a/b/" both build child paths
					// like "a/b/x".
					if (!path.endsWith("/")) {
						path += "/";
					}
					if (deleteFile(path + files[i]) != 0) {
						return ret;
					}
				}
				if (!file.delete()) {
					ret = -1;
				} else
					ret = SUCC;
			} else {
				ret = 0;
			}
		} catch (Exception e) {
			if (L.ERROR) {
				L.e("File", "exception in delete dir " + path, e);
			}
			ret = -1;
		}
		return ret;
	}

	/**
	 * 展示指定路径下的所有文件
	 */
	public static String[] listDir(String path) {
		// Returns the names (not full paths) of the directory's entries. It gives null for an
		// empty path, a missing path, a non-directory or an exception.
		String[] files = null;

		if (path == null || (path.length() <= 0)) {
			return files;
		}

		try {
			java.io.File f = new java.io.File(path);
			if (f.exists() && f.isDirectory()) {
				files = f.list();
			}
		} catch (Exception e) {
			if (L.ERROR) {
				L.e("File", "exception in list files in dir " + path, e);
			}
			files = null;
		}

		return files;
	}

	/**
	 * 关闭指定的文件句柄
	 * 
	 * @param: object fc 有opencon函数返回的句柄...
	 * @return: true -- 成功 false -- 失败
	 */
	public static boolean closeFile(Object fc) {
		// A java.io.File holds no open resource, so nothing is released; true only says the
		// argument was a File. Streams from openInputStream or openOutputStream must be closed
		// separately.
		boolean successFlag = false;
		if (fc != null && fc instanceof java.io.File) {
			java.io.File file = (java.io.File) fc;
			file = null;
			successFlag = true;
		}

		return successFlag;
	}

	/**
	 * 打开assets下面的资源文件
	 * 
	 * @param: String fileName
	 * @return: null 找不到该文件
	 * @return: other 返回该文件的Inputstream
	 */
	public static InputStream getAssetsFile(String fileName) {
		// Opens a file from the app's assets through Main's singleton. An empty name, a missing
		// asset or no Main instance all end in null.
		InputStream stream = null;
		if (fileName == null || fileName.equals("")) {
			return stream;
		}
		try {
			stream = Main.getInstance().getAssets().open(fileName);
		} catch (Exception e) {
			stream = null;
		}
		return stream;
	}

	/**
	 * 列出assets下指定的资源文件
	 * 
	 * @param: String fileName
	 * @return: null 找不到该文件
	 * @return: other 返回该文件列表
	 */
	public static String[] listAssetsFile(String fileName) {
		// Lists the names under an assets folder, with the same null results as getAssetsFile.
		String[] fileList = null;
		if (fileName == null || fileName.equals("")) {
			return fileList;
		}
		try {
			fileList = Main.getInstance().getAssets().list(fileName);
		} catch (Exception e) {
			fileList = null;
		}
		return fileList;
	}

	/**
	 * 打开jar包里面的资源文件
	 * 
	 * @param: String fileName
	 * @return: null 找不到该文件
	 * @return: other 返回该文件的Inputstream
	 */
	public static InputStream openJarFile(String fileName) {
		InputStream stream = null;
		if (fileName == null || fileName.length() == 0) {
			return stream;
		}
		InputStream bin = null;
		try {
			// The lookup goes through the Class of the String argument, java.lang.String, so names
			// follow Class.getResourceAsStream rules: a leading "/" is resolved from the class
			// path root. A resource that is not found gives null.
			stream = fileName.getClass().getResourceAsStream(fileName);
		} catch (Exception e) {
			if (bin != null) {
				try {
					bin.close();
				} catch (Exception ex) {
					ex = null;
				}
			}
			stream = null;
		}

		return stream;
	}

	/**
	 * 删除目录下的所有文件，不可用
	 */
	public static int removeAllFiles(String dir) {
		return 0;
	}

	/**
	 * 打开写文件流，如果object不是file则返回空，如果当前发生异常返回空
	 */
	public static OutputStream openOutputStream(Object file) {
		FileOutputStream stream;
		// Any argument that is not a java.io.File, null included, gives null. FileOutputStream
		// truncates an existing file, so writes replace its content. Open failures are logged and
		// give null, and the caller must close the stream.
		if (!(file instanceof java.io.File)) return null;

		stream = null;
		try {
			stream = new FileOutputStream((java.io.File) file);

		} catch (Exception e) {
			if (L.DEBUG) {
				L.d("File", System.currentTimeMillis()
						+ ": open file outputstream exception" + e.toString());
			}

		}

		return stream;
	}

	/**
	 * 打开读文件流，如果object不是file则返回空，如果当前发生异常返回空
	 */
	public static InputStream openInputStream(Object file) {

		// Opens a FileInputStream on a File argument, and gives null for other arguments or when
		// the file cannot be opened. The caller closes the stream.
		InputStream inputStream = null;
		if ((file != null) && (file instanceof java.io.File)) {
			try {
				inputStream = new FileInputStream((java.io.File) file);

			} catch (Exception e) {
				if (L.DEBUG) {
					L.d("File", System.currentTimeMillis()
							+ ": open file outputstream exception"
							+ e.toString());
				}

			}
		}

		return inputStream;
	}

	/**
	 * 得到文件的完整路径
	 */
	public static String getFileDir(Object file) {
		// Returns the absolute path of a File handle, or null for anything else.
		String path = null;
		if ((file != null) && (file instanceof java.io.File)) {
			java.io.File f = (java.io.File) file;
			path = f.getAbsolutePath();
		}
		return path;
	}

	/**
	 * 列出目录下的文件
	 */
	public static Vector listFiles(Object file) {
		// Returns the entries as java.io.File objects, the same handle type the other methods
		// accept; a non-File argument gives null.
		Vector files = null;
		if ((file != null) && (file instanceof java.io.File)) {
			java.io.File f = (java.io.File) file;
			java.io.File[] fs = f.listFiles();
			// A path that is not a listable directory gives null, as in listWritableSubDirs.
			if (fs == null) return null;
			files = new Vector();
			for (int i = 0; i < fs.length; i++) {
				files.addElement(fs[i]);
			}
		}
		return files;
	}

	/**
	 * 按行读取输入流中的属性
	 * 
	 */
	public static Vector<String> getProperties(InputStream input) {
		Vector<String> properties;
		if (input == null) {
			properties = null;
		} else {
			// Each line becomes one string, with no key=value parsing, and null input gives null.
			// The reader uses the platform default charset and is not closed, so input stays with
			// the caller. An IOException returns the lines read so far.
			properties = new Vector<String>();
			InputStreamReader isr = new InputStreamReader(input);
			BufferedReader br = new BufferedReader(isr);
			String str;
			try {
				while ((str = br.readLine()) != null) {
					properties.add(str);
				}
			} catch (IOException e) {
				if (L.DEBUG) {
					L.d("File", "load properties exception");
				}
			}
		}
		return properties;
	}
}
