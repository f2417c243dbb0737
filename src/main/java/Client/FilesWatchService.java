/*
 * Mirrors changes under a local root folder to a server. run registers a recursive JNotify watch
 * for create, modify, delete and rename, and each callback first drops editor temp and lock files
 * through isFileForSync. Creations upload the file; for a folder, they send MKDIR requests over
 * the SSLClient and upload the listed files. Modifications pass a FileHandler repeat check and
 * onModifyTimer's per-path debounce before Protocol2 uploads them, while deletes and renames go
 * straight to Protocol2. fileModifyHashMap is shared by the rename and modify paths, and results
 * go to FileSynchronizedListeners, the log and the window icon.
 */
package Client;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyListener;

public class FilesWatchService implements Runnable {
	Path path;
	WatchService watchService;
	SSLClient serverHandler;
	private ClientWindow appWindow;
	String rootDir;
	private final Map<WatchKey,Path> keys;
	@SuppressWarnings("unused")
	private boolean trace = false;
	Protocol2 protocol;
	boolean lock = false;
	/**
	 * Maps a path relative to rootDir to the millisecond time of its last upload or rename;
	 * onModifyTimer reads and updates it, and fileRenamed writes into it.
	 */
	Map<String, Long> fileModifyHashMap = new LinkedHashMap<String, Long>();
	Map<String, Long> fileRenameHashMap = new LinkedHashMap<String, Long>();
	ArrayList<FileHandler> fileHandlerArrayList = new ArrayList<FileHandler>();
	/**
	 * Built from the still-empty list, so it starts empty; it collects the size, modification time
	 * and name snapshots that fileModified has already handled.
	 */
	HashSet<FileHandler> fileHandlerHashSet = new HashSet<FileHandler>(fileHandlerArrayList);
	ArrayList<FileHandlerTimeRecord> fileHandlerRecordArrayList = new ArrayList<FileHandlerTimeRecord>();
	HashSet<FileHandlerTimeRecord> fileHandlerRecordHashSet = new HashSet<FileHandlerTimeRecord>(fileHandlerRecordArrayList);
	Long renameTime;
	int renameDelay = 500;
	boolean syncProcess = true;
	private ArrayList<FileSynchronizedListener> fsListeners = new ArrayList<FileSynchronizedListener>();


	public FilesWatchService(String dir, SSLClient srvHndlr, ClientWindow appWindow) {
		this.appWindow = appWindow;
		keys = new HashMap<WatchKey,Path>();
		trace = true;
		serverHandler = srvHndlr;
		rootDir = dir;

		try {
			watchService = FileSystems.getDefault().newWatchService();
		} catch (IOException e) {
			e.printStackTrace();
		}
		path=Paths.get(rootDir);
	}

	/**
	 * Creates the Protocol2 that the callbacks use for uploads, deletes and renames. path keeps
	 * the root as a Path so onCreate can relativize folder names against it.
	 */
	public FilesWatchService(SSLClient srvHndlr, ClientWindow appWindow, String rootDir) {
		this.appWindow = appWindow;
		keys = new HashMap<WatchKey,Path>();
		trace = true;
		serverHandler = srvHndlr;
		protocol = new Protocol2(srvHndlr);
		this.rootDir = rootDir;

		try {
			watchService = FileSystems.getDefault().newWatchService();
		} catch (IOException e) {
			e.printStackTrace();
		}
		path=Paths.get(rootDir);
	}

	public class FileHandlerTimeRecord {
		public Long milliseconds;
		public FileHandler fileHandler;

		FileHandlerTimeRecord(Long milliseconds, FileHandler fileHandler) {
			this.milliseconds = milliseconds;
			this.fileHandler = fileHandler;
		}
	}

	/**
	 * Each callback appends an Action describing its event before it contacts the server.
	 */
	ArrayList<Action> actions = new ArrayList<Action>();
	/**
	 * Returns as soon as the watch is registered, and events then arrive through the listener
	 * callbacks, so this must run before any change is mirrored. An IOException from addWatch is
	 * only printed, and no events are delivered after it.
	 */
	public void run() {
		try {
			int mask = JNotify.FILE_MODIFIED | JNotify.FILE_CREATED | JNotify.FILE_DELETED | JNotify.FILE_RENAMED;
			boolean watchSubtree = true;
			// With watchSubtree set, events from nested folders arrive too, and every callback
			// resolves the name it gets against rootDir, treating it as relative to the watched
			// root.
			JNotify.addWatch(rootDir, mask, watchSubtree, new JNotifyListener() {

				@Override
				public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
					
					// A rename from a temporary name onto a kept one, as editors save, and a move
					// into the folder from outside, which comes without an old name, are handled
					// as a new file. A rename to a temporary name is dropped entirely.
					if ((oldName == null || !isFileForSync(oldName)) && isFileForSync(newName)) {
						fileCreated(wd, rootPath, newName);
						return;
					}
					if (!isFileForSync(oldName) || !isFileForSync(newName)) return;
					actions.add(new Action(oldName, "RENAME", newName));
					// Both maps get the same timestamp. Writing it into fileModifyHashMap makes
					// onModifyTimer skip a modify event for the new name that arrives within 5 s
					// of the rename, unless the file is written after it.
					Long current = System.currentTimeMillis();
					fileModifyHashMap.put(newName, current);
					fileRenameHashMap.put(newName, current);

					// Both names are sent relative to the root, and only a true result marks the
					// rename as synchronized and turns the icon green.
					if (protocol.renameOnServer(oldName, newName)) {
						notifyFSListeners("\"" + oldName + "\" успешно переименован в \"" + newName + "\" на сервере.");
						appWindow.setGreenIcon();
						deleteAction(oldName);
						deleteAction(newName);
					}
					else {
						Logger.console("Ошибка переименования \"" + oldName + "\" в \"" + newName + "\" на сервере.");
						notifyFSListeners("Ошибка переименования \"" + oldName + "\" в \"" + newName + "\" на сервере.");
						appWindow.setRedIcon();
					}
				}

				@Override
				public void fileModified(int wd, String rootPath, String name) {
					
					if (!isFileForSync(name)) return;
					Path fullPath = Paths.get(rootDir).resolve(Paths.get(name));

					// A change event on a folder is only logged, because the files inside it raise
					// their own events.
					if (Files.isDirectory(fullPath)) {
						Logger.syscons("\"" + name + "\" изменен. Действий не требуется.");
					}
					else {
						actions.add(new Action(name, "MODIFY"));

						if (Files.isReadable(fullPath)) {

							try{
								BasicFileAttributes attr = Files.readAttributes(fullPath, BasicFileAttributes.class);
								// The snapshot combines size, last-modified millis and relative
								// name, so a second event for an unchanged file produces the same
								// values.
								FileHandler fh = new FileHandler(Files.size(fullPath), attr.lastModifiedTime().toMillis(), name);							

								// add returns false when the set already holds an equal
								// FileHandler, and that event is then treated as a repeat and not
								// uploaded.
								if (fileHandlerHashSet.add(fh)) {
									Logger.syscons("\"" + name + "\" изменен.");
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									// onModifyTimer also returns true when it skips an unchanged
									// file inside the debounce window, so this branch covers both
									// "sent" and "suppressed".
									if (onModifyTimer(name)) {
										appWindow.addDebugSimpleItem("(onModifyTimer) true: " + name);
										deleteAction(name);
									}
									else {
										appWindow.addDebugSimpleItem("(onModifyTimer) false: " + name);
									}
								} else {
									Logger.syscons("Такой файл (" + name + ") уже был. Действий не требуется.");
									appWindow.addDebugSimpleItem("Такой файл (" + name + ") уже был. Действий не требуется.");
									
									deleteAction(name);
								}

							}catch(IOException e){
								Logger.syscons("Не удалось получить атрибуты файла \"" + name + "\".");
								appWindow.setRedIcon();
							}

						}
						else {
							Logger.syscons("Файл \"" + name + "\" недоступен для чтения.");
							appWindow.setRedIcon();
						}
					}
				}

				@Override
				public void fileDeleted(int wd, String rootPath, String name) {
					
					if (!isFileForSync(name)) return;

					appWindow.addDebugItem("delete: \"" + name + "\"");
					// No existence check is made, since the file is already gone; the relative
					// name alone is forwarded to the server.
					actions.add(new Action(name, "DELETE"));

					if (onDelete(name)) {
						Logger.console("\"" + name + "\" удален на клиенте.");
						notifyFSListeners("Файл \"" + name + "\" удален с сервера.");
						appWindow.setGreenIcon();
						deleteAction(name);
					} else {
						Logger.console("Ошибка удаления файла '" + name + "' на сервере.");
						notifyFSListeners("Ошибка удаления файла \"" + name + "\" на сервере.");
						appWindow.setRedIcon();
					}
				}

				@Override
				public void fileCreated(int wd, String rootPath, String name) {
					
					if (!isFileForSync(name)) return;

					appWindow.addDebugItem("create: \"" + name + "\"");
					actions.add(new Action(name, "CREATE"));
					onCreate(name);
				}
			});

			new Thread(new Runnable() {				
				@Override
				public void run() {
					try {
						while(true) {
							Logger.console("Чистим fileHandlerHashSet");
							Thread.sleep(10000L);
						}
					} catch (InterruptedException ie) {

					}
				}
			});

		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Each pattern is tried with find, so it may match anywhere in the name, and the first hit
	 * rejects the name. For example, "~$report.docx" fails on the first pattern. "notes.tmp" fails
	 * on the tmp pattern, and so does "a.tmpl", because ".tmp" is found inside it. "a.b.swp" fails
	 * the swp pattern, while "file.swp" passes it, since that pattern needs a dot before the name
	 * part as well.
	 */
	private boolean isFileForSync(String filename) {
		Pattern p = Pattern.compile("(.*)\\~\\$(.*)");
		Matcher m = p.matcher(filename);
		if (m.find()) {
			return false;
		}

		Pattern p1 = Pattern.compile("(.*)\\~WR(.*)");
		Matcher m1 = p1.matcher(filename);
		if (m1.find()) {
			return false;
		}

		Pattern p2 = Pattern.compile("(.*)\\.TMP\\.tmp");
		Matcher m2 = p2.matcher(filename);
		if (m2.find()) {
			return false;
		}

		Pattern p3 = Pattern.compile("\\.\\~lock\\.");
		Matcher m3 = p3.matcher(filename);
		if (m3.find()) {
			return false;
		}

		Pattern p4 = Pattern.compile("\\.(.*)\\.swp");
		Matcher m4 = p4.matcher(filename);
		if (m4.find()) {
			return false;
		}
		
		Pattern p5 = Pattern.compile("(.*)\\.(tmp|TMP)");
		Matcher m5 = p5.matcher(filename);
		if (m5.find()) {
			return false;
		}
		
		Pattern p6 = Pattern.compile("\\.(.*)\\.cate-swp");
		Matcher m6 = p6.matcher(filename);
		if (m6.find()) {
			return false;
		}

		return true;
	}


	private boolean waitFileIsReadable(Path fullPath) {
		boolean exit = false;
		int counter = 0;
		
		while(!exit) {
			if (Files.isReadable(fullPath)) {
				return true;
			}
			
			if(++counter > 5) {
				Logger.console("К файлу нет доступа более 5 секунд...");
				return false;
			}
			
				Logger.console("Ждем 1 секунду.");
				
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				Logger.console("Прошла 1 секунда. Продолжаем.");
		}
		
		return false;
	}


	public void addFileSynchronizedListener(FileSynchronizedListener listener) {
		fsListeners.add(listener);
	}

	/**
	 * toArray fills a new array, so callers get a snapshot that later add or remove calls do not
	 * change.
	 */
	public FileSynchronizedListener[] getFileSynchronizedListeners() {

		return fsListeners.toArray(new FileSynchronizedListener[fsListeners.size()]);
	}

	/**
	 * ArrayList.remove drops only the first equal entry, so a listener added twice stays
	 * registered once.
	 */
	public void removeFileSynchronizedListener(FileSynchronizedListener listener) {
		fsListeners.remove(listener);
	}


	/**
	 * Debounces uploads per relative path with a 5000 ms window. A true result means either the
	 * upload succeeded or it was skipped inside the window. Only a file not written since the
	 * stored time is skipped. Example: last send at 1000 and an event at 4000 for a file written
	 * at 900 gives 3000, which is not over 5000, so nothing is sent and the stored time stays
	 * 1000; had the file been written at 3900, it would be sent. An event at 7000 gives 6000,
	 * which sends the file and stores 7000.
	 */
	private boolean onModifyTimer(String relativePath) {
		Long current = System.currentTimeMillis();
		Long prev = fileModifyHashMap.get(relativePath);

		if (prev != null) {
			// File.lastModified returns 0 for a file that no longer exists, so then only the 5000
			// ms window decides.
			if ((current - prev) > 5000L || Paths.get(rootDir).resolve(relativePath).toFile().lastModified() > prev) {
				System.out.println("(current-prev) = " + (current - prev));
				fileModifyHashMap.put(relativePath, current);
				return onModify(relativePath);
			} else {
				return true;
			}
		} 
		else {
			fileModifyHashMap.put(relativePath, current);
			return onModify(relativePath);
		}
	}


	/**
	 * Returns false both when the file cannot be read and when the upload fails; only a successful
	 * send gives true, and the status label is reset to waiting after each send attempt.
	 */
	private boolean onModify(String relativePath){
		Path fullPath = Paths.get(rootDir).resolve(Paths.get(relativePath));
		File fullFile = fullPath.toFile();

		if (Files.isReadable(fullPath)) {
			appWindow.setCurrentTaskLabel(Message.STATUS_SENDING + relativePath);

			if (protocol.sendFile(fullFile)) {
				notifyFSListeners("Файл \"" + relativePath + "\" скопирован на сервер.");
				appWindow.setCurrentTaskLabel(Message.STATUS_WAIT);
				appWindow.setGreenIcon();
				return true;
			}
			else {
				notifyFSListeners("Произошла ошибка отправки файла \"" + relativePath + "\".");
				Logger.console("Произошла ошибка отправки файла \"" + relativePath + "\".");
				appWindow.setRedIcon();
				appWindow.setCurrentTaskLabel(Message.STATUS_WAIT);
				return false;
			}
		}
		else {
			notifyFSListeners("Файл \"" + relativePath + "\" изменен, но недоступен для чтения.");
			Logger.console("Файл \"" + relativePath + "\" изменен, но недоступен для чтения.");
			appWindow.setRedIcon();
			return false;
		}	
	}


	private void onCreate(String relativePath){	
		Path fullPath;
		File fullFile;

		try {
			fullPath = Paths.get(rootDir).resolve(Paths.get(relativePath));
			fullFile = fullPath.toFile();

			if (Files.isDirectory(fullPath)) {
				// listFiles returns null when the path is not a readable folder, and in that case
				// no MKDIR or upload is sent at all.
				if (fullFile.listFiles() == null) return;

				/*
				 * DIRECTORIES HANDLER FOR CREATE DIRECTORY
				 */
				String msg;
				for(DirHandler dh : serverHandler.dirsList(fullFile)) {
					// The child path is joined with the system separator and then made relative to the
					// root path, so the MKDIR argument is relative to rootDir.
					String dirname = fullPath.toString() + serverHandler.getSeparator() + dh.getDirName();
					Path p = path.relativize(Paths.get(dirname));
					serverHandler.sendMessage("MKDIR:" + p);

					// Exactly one reply line is read after each request, so requests and replies
					// stay paired in order; a null line, meaning the stream ended, skips that
					// child without any notice.
					if ((msg = serverHandler.inMessage.readLine()) != null) {
						if (msg.equals("DIR_CREATED")) {
							notifyFSListeners("Директория \"" + p + "\" успешно создана на сервере.");
							appWindow.setGreenIcon();
							deleteAction(relativePath);
						} 
						else if (msg.equals("DIR_DOES_NOT_CREATED")) {
							notifyFSListeners("Ошибка создания папки \"" + p + "\" на сервере!");
							Logger.console("Ошибка создания папки \"" + p + "\" на сервере!");
							appWindow.setRedIcon();
						} 
						else if (msg.equals("DIR_EXISTS")) {
							Logger.console("Папка \"" + p + "\" не создана на сервере, т.к. она уже существует.");
							appWindow.setGreenIcon();
						} 
						else {
							notifyFSListeners("Неожиданная команда от клиента.");
							Logger.console("Неожиданная команда от клиента.");
						}
					}
				}

				/*
				 * FILE HANDLER FOR CREATE FROM DIRECTORY
				 */
				for (FileHandler dh : serverHandler.filesList(fullFile)) {
					// Unlike the single-file branch, the status text and messages here show the
					// absolute path, and sendFile gets an absolute File.
					String filename = fullPath.toString() + serverHandler.getSeparator() + dh.getFileName();
					appWindow.setCurrentTaskLabel(Message.STATUS_SENDING + filename);

					if (protocol.sendFile(new File(filename))) {
						notifyFSListeners("Файл \"" + filename + "\" скопирован на сервер.");
						appWindow.setGreenIcon();
						appWindow.setCurrentTaskLabel(Message.STATUS_WAIT);
					}
					else {
						Logger.console("Произошла ошибка отправки файла \"" + filename + "\".");
						appWindow.setRedIcon();
						appWindow.setCurrentTaskLabel(Message.STATUS_WAIT);
					}
				}
			}
			else {
				// A plain file is uploaded once if it is readable. A failure only reports the
				// error and turns the icon red, and the upload is not retried.
				if (Files.isReadable(fullPath)) {
					appWindow.setCurrentTaskLabel(Message.STATUS_SENDING + fullPath.toString());

					if (protocol.sendFile(fullFile)) {
						notifyFSListeners("Файл \"" + fullPath.toString() + "\" получен сервером.");
						appWindow.setGreenIcon();
						appWindow.setCurrentTaskLabel(Message.STATUS_WAIT);
						deleteAction(relativePath);
					}
					else {
						notifyFSListeners("Произошла ошибка отправки файла \"" + fullPath.toString() + "\".");
						Logger.syscons("Произошла ошибка отправки файла \"" + fullPath.toString() + "\".");
						appWindow.setRedIcon();
						appWindow.setCurrentTaskLabel(Message.STATUS_WAIT);
					}					
				}
				else {
					notifyFSListeners("Файл \"" + fullPath.toString() + "\" недоступен для чтения.");
					Logger.console("Файл " + fullPath.toString() + " недоступен для чтения.");
					appWindow.setRedIcon();
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			notifyFSListeners("Произошла ошибка отправки файла \"" + relativePath + "\".");
			appWindow.setRedIcon();
		}
	}


	/**
	 * The result of the server delete request is returned unchanged.
	 */
	private boolean onDelete(String relativePath) {

		if (protocol.deleteFileOnServer(relativePath)){
			return true;
		}

		return false;
	}

	/**
	 * Listeners are called in the order they were added, then the message is written to the log
	 * file. An exception thrown by a listener skips the listeners after it and the log write.
	 */
	private void notifyFSListeners(String message) {
		for (FileSynchronizedListener fsl : fsListeners) {
			fsl.fileSynchronizedResult(message);
		}
		Logger.write2log(message);
	}


	@SuppressWarnings("unused")
	private void debugFHList() {

		appWindow.addDebugItem("Current fileHandlerHashSet:");

		for (FileHandler fh : fileHandlerHashSet) {
			appWindow.addDebugItem("--- " + fh.toString());
		}
	}


	@SuppressWarnings("unused")
	private void debugActions() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		appWindow.addDebugSimpleItem("\n<ACTIONS LIST>:");

		for (Action a : actions) {
			appWindow.addDebugSimpleItem(a.toString());
		}

		appWindow.addDebugSimpleItem("</ACTIONS LIST>");
	}

	private void deleteAction(String filename) {
	}

}
