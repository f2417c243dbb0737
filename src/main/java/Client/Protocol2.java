package Client;

import Client.Events.CurrentProcessListener;
import Client.Events.LogeventListener;
import Client.db.DBHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Протокол синхронизации файлов
 * 
 */

public class Protocol2 {

	private SSLClient					serverHandler;

	private BufferedReader				inMessage;

	private ArrayList<DirHandler>		sfolders;

	private ArrayList<DirHandler>		cfolders;

	private ArrayList<FileHandler>		sfiles;

	private ArrayList<FileHandler>		cfiles;

	private ArrayList<String>			toCopyFromServerList;

	private ArrayList<String>			toCopyToServerList;

	private ArrayList<String>			foldersToCopyToServerList;

	private ArrayList<String>			dirsToCreateOnServerList;

	private ArrayList<String>			dirsToDelOnServerList;

	private ArrayList<String>			filesToDelFromServerList;

	private ArrayList<File>				clientFilesToSend;

	boolean								receiving_flag							= false;

	boolean								sending_flag							= false;

	String								rootDir;

	private ArrayList<String>			firstSyncResult;

	private ArrayList<CurrentProcessListener> cpListeners							= new ArrayList<>();

	private ArrayList<LogeventListener>	leListeners							= new ArrayList<>();

	private int							serverSyncVersion						= 0;

	private int							clientSyncVersion						= 0;

	/**
	 * 
	 * @param sh
	 *            обработчик соединения с сервером
	 * @param dir
	 *            путь к папке, которую синхронизируем
	 */
	Protocol2(SSLClient sh, String dir) {
		serverHandler = sh;
		rootDir = dir;
		// This class reads lines from the handler's own reader, so both take turns on one incoming
		// stream.
		inMessage = serverHandler.inMessage;

	}

	Protocol2(SSLClient sh) {
		serverHandler = sh;
		rootDir = sh.getRootDir();
		inMessage = serverHandler.inMessage;
	}

	/**
	 * Стартовая синхронизация каталогов
	 * 
	 * @return true - в случае успешного завершения синхронизации
	 */
	public boolean initialSync() {
		currentProcessEvent(Message.STATUS_START_SYNC);

		firstSyncResult = new ArrayList<>();

		// Order matters. The server's version line must be read before filesOnServer, because that
		// method expects FILES_ON_SERVER as the very next line.
		int cval = getClientSyncVersion();
		if (cval >= 0) {
			clientSyncVersion = cval;
			int sval = getServerSyncVersion();
			if (sval >= 0) {
				serverSyncVersion = sval;
				// собираем информацию о файлах на сервере; без полного списка
				// синхронизировать нельзя
				if (!filesOnServer()) return false;
				compareFiles(); // сравниваем данные на клиенте и сервере и
								// синхронизируем локальный каталог с серверным
				return true;
			} else return false;
		} else return false; // если не получили номер версии синхронизации
							// клиента или сервера, то это критическая ошибка
							// и продолжение работы невозможно
	}

	/**
	 * получаем версию синхронизации клиента из БД
	 * 
	 * @return
	 */
	private int getClientSyncVersion() {
		int val = DBHelper.getSyncNum();
		// Any negative value from the database becomes -1, the failure signal that initialSync
		// tests with >= 0.
		if (val >= 0) return val;
		else return -1;
	}

	/**
	 * получаем версию синхронизации сервера
	 * 
	 * @return
	 */
	private int getServerSyncVersion() {
		try {
			clientSyncVersion = DBHelper.getSyncNum();
			String msg;
			// Получаем версию синхронизации от сервера
			if ((msg = inMessage.readLine()) != null) {
				Pattern p = Pattern.compile("SYNC_VERSION:([0-9]{1,10})");
				Matcher m = p.matcher(msg);

				// SYNC_VERSION_RECEIVED is sent only for a matching line. Any other line returns
				// -1 with no reply to the server.
				if (m.find()) {
					serverHandler.sendMessage("SYNC_VERSION_RECEIVED");
					return Integer.parseInt(m.group(1));
				} else {
					System.out.println("Неожиданное сообщение от сервера: " + msg);
					return -1;
				}
			} else return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * отправляем серверу новую версию синхронизации
	 * 
	 * @param val
	 * @return
	 */
	public boolean setServerSyncVersion(int val) {

		try {

			serverHandler.sendMessage("SET_SYNC_VERSION:" + val);

			String msg;

			if ((msg = inMessage.readLine()) != null) {
				Pattern p = Pattern.compile("SYNC_VERSION:([0-9]{1,10})");
				Matcher m = p.matcher(msg);
				// Any SYNC_VERSION line counts as success. The number in it is only logged and is
				// not compared with val.
				if (m.find()) {
					Logger.syscons("SERVER> " + msg);
					return true;
				} else if (msg.equals("SYNC_VERSION_ERROR")) {
					// Сервер не записал в БД номер версии синхронизации
					Logger.syscons("SERVER> " + msg);
					System.out
							.println("Сервер сообщил об ошибке обновления номера версии синхронизации. Дальнейшая работа невозможна.");
					return false;
				} else {
					// Пришло неопределённое сообщение, поэтому мы пока на всякий
					// случай считаем, что произошла ошибка
					Logger.syscons("SERVER> " + msg);
					System.out
							.println("Произошла неожиданная ошибка обновления номера версии синхронизации на сервере. Дальнейшая работа невозможна.");
					return false;
				}
			} else return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Номер версии синхронизации клиента
	 * 
	 * @return
	 */
	public int clientSyncVersion() {
		return clientSyncVersion;
	}

	/**
	 * Номер версии синхронизации сервера
	 * 
	 * @return
	 */
	public int serverSyncVersion() {
		return serverSyncVersion;
	}

	/**
	 * Увеличение версии синхронизации на 1
	 * 
	 * @return
	 */
	private boolean incrementSyncVersion() {
		// Called after every successful create, delete, rename, send or receive, so one pass
		// raises the local number once per operation. For example, three uploads plus one new
		// folder add 4. The callers shown ignore the result.
		try {
			DBHelper.incrementSyncNum();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Собираем информацию о файлах, которые есть на сервере, и сохраняем её в
	 * списках sfolders и sfiles
	 * 
	 * @return true, если получен весь список, до END_OF_FILES_ON_SERVER
	 */
	public boolean filesOnServer() {

		sfiles = new ArrayList<>();
		sfolders = new ArrayList<>();

		String separator = serverHandler.getSeparator();

		try {
			String msg;

			// Получаем список файлов
			if ((msg = inMessage.readLine()) != null) {
				// The first line must be exactly FILES_ON_SERVER, otherwise both lists stay empty,
				// nothing is acknowledged and false is returned. Lines that are neither FILE nor DIR
				// are skipped silently.
				if (msg.equals("FILES_ON_SERVER")) {
					Logger.syscons("SERVER> " + msg);
					while ((msg = inMessage.readLine()) != null) {

						if (msg.equals("END_OF_FILES_ON_SERVER")) {
							serverHandler.sendMessage("FILES_LIST_RECEIVED");
							return true;
						}
						else {

							// Shape is FILE:<size>:<13-digit time in ms>:<name>, and the name
							// group takes the rest of the line, colons included. For example,
							// "FILE:1024:1234567890123:docs\a.txt" gives size 1024, time
							// 1234567890123 and, with "/" as the local separator, the name
							// "docs/a.txt".
							Pattern p = Pattern
									.compile("FILE:([0-9]{1,30}):([0-9]{13}):(.*)");
							Matcher m = p.matcher(msg);

							// строка с информацией о файле
							if (m.find()) {

								String fname;

								// На случай, если сервер и клиент работают на
								// разных ОС
								if (separator.equals("/")) fname = m
										.group(3).replace('\\', '/');
								else fname = m.group(3).replace('/', '\\');

								// создаём новый объект FileHandler с
								// информацией о файле и
								// заносим его в массив файлов на сервере
								FileHandler sfile = new FileHandler(Long
										.parseLong(m.group(1)), Long
										.parseLong(m.group(2)), fname);
								sfiles.add(sfile);

							} else {
								p = Pattern.compile("DIR:([0-9]{13}):(.*)");
								m = p.matcher(msg);

								// Если в строке говорится о папке
								if (m.find()) {
									String dname;

									// На случай, если сервер и клиент работают
									// на разных ОС
									if (separator.equals("/")) dname = m
											.group(2).replace('\\', '/');
									else dname = m.group(2).replace('/', '\\');

									DirHandler sdir = new DirHandler(Long
											.parseLong(m.group(1)), dname);
									sfolders.add(sdir);
								}
							}
						}
					}
					// The stream ended before END_OF_FILES_ON_SERVER. The lists keep whatever
					// arrived, FILES_LIST_RECEIVED is not sent and false is returned.
					return false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean isDirExists(Path p) {

		return false;
	}

	/**
	 * Проверяем, что путь, полученный из относительного имени, остаётся
	 * внутри синхронизируемой папки
	 * 
	 * @param relative
	 * @return
	 */
	private boolean isInsideRoot(String relative) {
		try {
			Path base = Paths.get(rootDir).toAbsolutePath().normalize();
			// Names are joined to rootDir by plain concatenation and then normalized, so ".."
			// steps are resolved before the check. For example, with rootDir "/data/sync", the
			// name "/../etc" becomes "/etc" and is rejected. Path.startsWith compares whole name
			// elements, so "/data/sync2" does not count as inside "/data/sync".
			Path target = Paths.get(rootDir + relative).toAbsolutePath().normalize();
			return target.startsWith(base);
		} catch (InvalidPathException e) {
			// A name that cannot be parsed as a path on this platform is treated as outside the
			// root.
			return false;
		}
	}

	/**
	 * Формируем список папок и файлов, которые есть на локальном диске
	 * 
	 * @param folder
	 * @throws IOException
	 */
	private void filesOnClient(String folder) throws IOException {

		// relativize needs both paths of the same kind. The walk starts from the same rootDir
		// string, so names come out relative to it, as in "docs/a.txt".
		final Path base = Paths.get(rootDir);

		cfiles = new ArrayList<>();

		cfolders = new ArrayList<>();

		Files.walkFileTree(Paths.get(folder), new SimpleFileVisitor<Path>() {

			@Override
			public FileVisitResult visitFile(Path file,
					BasicFileAttributes attrs) throws IOException {

				if (!Files.isDirectory(file)) cfiles
						.add(new FileHandler(file.toFile().length(), // размер
																	// в
																	// байтах
								file.toFile().lastModified(), // время
																// последнего
																// обновления
																// в
																// милисекундах
								base.relativize(file))); // укороченный путь
															// к файлу

				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult preVisitDirectory(Path file,
					BasicFileAttributes attrs) throws IOException {

				// The root itself is skipped by string comparison, which works because
				// compareFiles walks from the same rootDir string.
				if (Files.isDirectory(file) && !base.toString().equals(file.toString())) cfolders
						.add(new DirHandler(Files.size(file), base.relativize(
								file).toString()));

				return FileVisitResult.CONTINUE;
			}
		});

	}

	/**
	 * На основе списка файлов, который имеется на сервере, и аналогичного
	 * списка файлов на клиенте формируем список файлов, которые нужно
	 * скопировать с клиента на сервер. Это файлы, которые изменены на клиенте и
	 * "новее" (выше версией), чем файлы с тем же именем на сервере, и файлы,
	 * которых нет на сервере.
	 * 
	 * 
	 */
	private boolean syncFilesClientToServer(ArrayList<FileHandler> sf, ArrayList<FileHandler> cf) {
		ArrayList<File> errorFilesList = new ArrayList<>();

		 if (cf != null) {

			for (FileHandler sfile : sf) {
				// флаг, означающий, что на клиенте имеется файл с таким именем
				int z = 0;

				for (FileHandler cfile : cf) {

					// Client is master, so any difference in time sends the client copy, whichever
					// side is newer. For example, server 2000 and client 1000 still sends. Equal
					// times send nothing.
					if (sfile.getFileName().equals(cfile.getFileName())) {

						z++;
						// Если файл на сервере новее, чем на клиенте, то
						// всё равно помещаем файл в список на отправку на сервер
						if (sfile.getLastModified() > cfile.getLastModified()) {
							Logger.debug("Файл на клиенте: "
									+ cfile.getFileName() + " дата обновления: "
									+ cfile.getLastModified()
									+ ". На сервере есть такой же файл, но он новее (дата обновления "
									+ sfile.getLastModified() + "). "
									+ "В режиме, когда клиент главный, "
									+ "это можно считать ошибкой.");
							clientFilesToSend
									.add(new File(rootDir + cfile.getFileName()));

						}
						// Если файл на сервере старее, чем на клиенте, то
						// помещаем файл в список на отправку на сервер
						if (sfile.getLastModified() < cfile.getLastModified()) {
							clientFilesToSend
									.add(new File(rootDir + cfile.getFileName()));

						}

					}

				}
				// флаг остался равным нулю, а значит на клиенте нет такого
				// файла
				// и его нужно удалить на сервере
				if (z == 0) {
					// A file that is on the server but not on the client is queued for deletion on
					// the server.
					filesToDelFromServerList.add(sfile.getFileName());
				}

			}

			for (FileHandler cfile : cf) {
				int z = 0;
				for (FileHandler sfile : sf) {

					if (sfile.getFileName().equals(cfile.getFileName())) z++;
				}

				// нет файла на сервере, поэтому надо его поместить в
				// список на загрузку на сервер
				if ((z == 0) && (cfile.getSize() > 0)) {
					clientFilesToSend.add(new File(rootDir + cfile.getFileName()));

				}
			}

			// Uploads run before deletions on the server.
			if (clientFilesToSend.size() > 0) {
				Logger.debug("Загрузка файлов на сервер:");
				for (File f : clientFilesToSend) {

					Logger.debug(" - файл: " + f.toString());

					currentProcessEvent(Message.STATUS_SENDING
							+ f.toString());

					if (!sendFile(f)) {
						doLogevent("Ошибка! Файл не загружен на сервер: " + f.toString());
						errorFilesList.add(f);
					}
					else {
						doLogevent("Файл загружен на сервер: " + f.toString());
						currentProcessEvent(Message.STATUS_WAIT);
					}
				}
			}

			if (filesToDelFromServerList.size() > 0) {
				Logger.console("Удалить файлы на сервере:");

				for (String f : filesToDelFromServerList) {

					Logger.debug(" - файл: " + f);

					if ( (deleteFileOnServer(f)) ) {
						doLogevent("Файл удален с сервера: " + f);
					}
					else {
						doLogevent("Ошибка! Файл не был удален с сервера: " + f);
					}

				}
			}
		}

				// Only upload failures decide the result. Failed deletions are logged only.
				if (errorFilesList.size() > 0) {
					System.out.println("Ошибка! Файлы, котоорые не были синхронизированы:");
					errorFilesList.forEach(n -> System.out.println(n));
					return false;
				}
				else return true;
	}

	/**
	 * На основе списка файлов, который имеется на сервере, и аналогичного
	 * списка файлов на клиенте формируем список файлов, которые нужно
	 * скопировать с сервера на клиент. Это файлы, которые изменены на сервере и
	 * "новее" (выше версией), чем файлы с тем же именем на клиенте, и файлы,
	 * которых нет на клиенте.
	 * 
	 * 
	 */
	private boolean syncFilesServerToClient(ArrayList<FileHandler> sfiles,
			ArrayList<FileHandler> cfiles) {

		 ArrayList<String> toCopyFromServerList = null;

		if (cfiles == null) {
			// на клиенте нет файлов
			if (sfiles == null) {
				// ни на клиенте, ни на сервере нет файлов - странно
				// пока что считаем это верным состоянием
				Logger.debug("На клиенте и на сервере нет файлов. Если это не так, то произошла ошибка во время синхронизации.");
				return true;
			} else {// если на сервере есть файлы, но их нет на клиенте
				// тогда все файлы надо загружать на клиент
				for (FileHandler sfile : sfiles) {
					toCopyFromServerList.add(sfile.getFileName());
				}
			}

		} else {

			for (FileHandler sfile : sfiles) {
				// флаг, означающий, что на клиенте имеется файл с таким именем
				int z = 0;

				for (FileHandler cfile : cfiles) {

					if (sfile.getFileName().equals(cfile.getFileName())) {

						z++;
						// Если файл на клиенте новее, чем на сервере, то
						// переименовываем файл на клиенте и помещаем на
						// загрузку с сервера
						if (sfile.getLastModified() < cfile.getLastModified()) {
							System.out
									.println("Файл на клиенте: "
											+ cfile.getFileName()
											+ " (дата обновления: "
											+ cfile.getLastModified()
											+ ") "
											+ "новее такого же файла на сервере (дата обновления "
											+ sfile.getLastModified() + "). "
											+ "В режиме, когда сервер главный, это можно "
											+ "считать ошибкой.");

							// Если файл на клиенте новее, чем на сервере,
							// то переименовываем файл на клиенте, добавив
							// расширение bak в конце файла
							File sf = new File(rootDir
									+ cfile.getFileName());
							File tf = new File(rootDir
									+ cfile.getFileName() + ".bak");

							if (renameFile(sf, tf)) {
								System.out
										.println("Файл: "
												+ cfile.getFileName()
												+ " переименован в "
												+ cfile.getFileName() + ".bak");
							}

							toCopyFromServerList.add(sfile.getFileName());

						}

						if (sfile.getLastModified() > cfile.getLastModified()) {

							toCopyFromServerList.add(sfile.getFileName());

						}

					}

				}

				if (z == 0) { // файла не было на клиенте
					toCopyFromServerList.add(sfile.getFileName());
				}

			}

			for (FileHandler cfile : cfiles) {
				int z = 0;
				for (FileHandler sfile : sfiles) {
					if (sfile.getFileName().equals(cfile.getFileName())) z++;
				}
				if (z == 0) { // файла не было на сервере, поэтому
								// удаляем его на клиенте
					if (serverHandler.deleteFile(new File(rootDir
							+ cfile.getFileName()))) {
						System.out.println("Файл " + cfile.getFileName()
								+ " удален с клиента.");
						cfiles.remove(cfile); // удаляем его из списка
												// файлов на клиенте
					}
				}
			}

		}

		if (toCopyFromServerList != null) {
			Logger.console("Файлы для загрузки с сервера:");

			for (String f : toCopyFromServerList) {

				Logger.console("- файл: " + f);
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * На основе списка папок, который имеется на сервере, и аналогичного списка
	 * папок на клиенте формируем список папок, которые нужно скопировать с
	 * клиента на сервер. Это папки, которых нет на сервере. Папки, которых нет
	 * на клиенте, удаляются на сервере.
	 * 
	 * 
	 */
	private boolean syncDirsClientToServer(ArrayList<DirHandler> sdirs,
			ArrayList<DirHandler> cdirs) {

		dirsToCreateOnServerList = new ArrayList<>();
		dirsToDelOnServerList = new ArrayList<>();

		ArrayList<String> errorDirsList = new ArrayList<>();

		// If either list is null, nothing is compared, both work lists stay empty and the method
		// returns true.
		if (sdirs != null && cdirs != null) {

			for (DirHandler s : sdirs) {
				int z = 0;
				for (DirHandler c : cdirs) {

					if (s.getDirName().equals(c.getDirName())) z++;

				}

				if (z == 0) {
					Logger.console("Папка " + s.getDirName()
							+ " есть на сервере, но на клиенте ее нет. Удалить папку на сервере.");
					dirsToDelOnServerList.add(s.getDirName());

				}
			}

			for (DirHandler c : cdirs) {
				if (c.getDirName() != "") {
					int z = 0;
					for (DirHandler s : sdirs) {

						if (c.getDirName().equals(s.getDirName())) z++;

					}
					if (z == 0) {
						System.out.println("Папка " + c.getDirName()
								+ " есть на клиенте, но на сервере ее нет.");
						dirsToCreateOnServerList.add(c.getDirName());
					}
				}
			}
		}

		// Folders are created on the server before any are deleted.
		if (dirsToCreateOnServerList.size() > 0) {
			Logger.console("Создать папки на сервере:");
			for (String d : dirsToCreateOnServerList) {
				Logger.console(" - папка: " + d);
				if (!createDirOnServer(d)) {
					errorDirsList.add(d);
					doLogevent("Ошибка создания папки на сервере: " + d);
				} else {
					doLogevent("Папка создана на сервере: " + d);
				}
			}
		}

		if (dirsToDelOnServerList.size() > 0) {
			Logger.console("Удалить папки на сервере:");
			for (String d : dirsToDelOnServerList) {
				Logger.console(" - папка: " + d);
				if (!deleteDirOnServer(d)) {
					errorDirsList.add(d);
					doLogevent("Ошибка удаления папки на сервере: " + d);
				} else {
					doLogevent("Папка удалена на сервере: " + d);
				}
			}
		}

		if (errorDirsList.size() > 0) {
			Logger.console("Ошибка! Папки, которые не были синхронизированы:");
			doLogevent("Ошибка! Папки, которые не были синхронизированы:");
			errorDirsList.forEach(n -> {
				Logger.console(n);
				doLogevent(n);
			});
			return false;
		} else {
			return true;
		}
	}

	/**
	 * На основе списка папок, который имеется на сервере, и аналогичного списка
	 * папок на клиенте формируем список папок, которые нужно скопировать с
	 * сервера на клиент. Это папки, которых нет на клиенте. Папки, которых нет
	 * на сервере, но есть на клиенте, удаляются на клиенте.
	 * 
	 * 
	 */
	private boolean syncDirsServerToClient(ArrayList<DirHandler> sdirs,
			ArrayList<DirHandler> cdirs) {

		int error = 0;

		// Missing folders are created first, then surplus ones are deleted. Each stage is followed
		// by a 10 000 ms pause, so one call blocks for about 20 s. An interrupt only ends a pause
		// early.
		if (sdirs != null && cdirs != null) {

			for (DirHandler s : sdirs) {
				int z = 0;
				for (DirHandler c : cdirs) {

					if (s.getDirName().equals(c.getDirName())) z++;

				}

				if (z == 0) {
					Logger.console("Папка " + s.getDirName()
							+ " есть на сервере, но на клиенте ее нет.");
					if (createDir(s.getDirName())) {
						Logger.console("Папка успешно создана на клиенте: " + s.getDirName());
						doLogevent("Папка успешно создана на клиенте: " + s.getDirName());
					}
					else {
						error++;
						Logger.console("Ошибка создания папки на клиенте: " + s.getDirName());
						doLogevent("Ошибка создания папки на клиенте: " + s.getDirName());
						}

				}
			}

			try {
				Thread.sleep(10 * 1000);
			} catch (Exception e) {
			}

			for (DirHandler c : cdirs) {
				if (c.getDirName() != "" && c.getDirName() != null) {
					int z = 0;
					for (DirHandler s : sdirs) {

						if (c.getDirName().equals(s.getDirName())) z++;

					}
					if (z == 0) {
						Logger.debug("Папка " + c.getDirName()
								+ " есть на клиенте, но на сервере ее нет. Удалить с клиента.");
						if (!deleteDir(c.getDirName())) {
							doLogevent("Ошибка! Папка не была удалена на клиенте: " + c.getDirName());
							error++;
						}
						else {
							doLogevent("Папка была удалена на клиенте: " + c.getDirName());
						}
					}
				}
			}
			try {
				Thread.sleep(10 * 1000);
			} catch (Exception e) {
			}
		}
		// error counts failures from both the create stage and the delete stage.
		if (error == 0) return true;
		else return false;
	}

	/**
	 * Отправка на сервер команды создания директории
	 * 
	 * @param dirname
	 * @return
	 */
	private boolean createDirOnServer(String dirname) {

		serverHandler.sendMessage("MKDIR:" + dirname);

		// Сообщение от сервера о создании папки
		if (serverHandler.waitForMessage("DIR_CREATED")) {
			incrementSyncVersion();
			return true;
		}
			else return false;

	}

	/**
	 * Отправка на сервер команды на удаление директории
	 * 
	 * @param dirname
	 * @return
	 */
	private boolean deleteDirOnServer(String dirname) {

		// Folders are removed with the same DELFILE command as files. The kind of reply tells
		// which one the server handled.
		serverHandler.sendMessage("DELFILE:" + dirname);

		String message = serverHandler.getMessage();
		Logger.syscons("SERVER> " + message);
		if (message.equals("DIR_DELETED")) {
			incrementSyncVersion();
			return true;
		}

		if (message.equals("DIR_DELETE_ERROR")) return false;

		// NO_FILE_ON_SERVER counts as success but does not raise the version.
		if (message.equals("NO_FILE_ON_SERVER")) return true; // получили
																// подтверждение,
																// что файла и
																// так нет на
																// сервере

		return false;

	}

	/**
	 * Посылка команды на сервер на удаление файла.
	 * 
	 * @param filename
	 *            - удаляемый файл
	 * 
	 * @return - результат работы (true - в случае успешного завершения, иначе -
	 *         false)
	 */
	public boolean deleteFileOnServer(String filename) {

		serverHandler.sendMessage("DELFILE:" + filename);

		String message = serverHandler.getMessage();
		Logger.syscons("SERVER> " + message);

		// Only FILE_DELETED raises the version. DIR_DELETED and NO_FILE_ON_SERVER succeed without
		// raising it.
		if (message.equals("FILE_DELETED")) {
			incrementSyncVersion();
			return true;
		}

		if (message.equals("FILE_DELETE_ERROR")) return false;

		if (message.equals("DIR_DELETED")) return true;

		if (message.equals("DIR_DELETE_ERROR")) return false;

		if (message.equals("NO_FILE_ON_SERVER")) return true; // получили
																// подтверждение,
																// что файла и
																// так нет на
																// сервере

		return false;

	}

	/**
	 * Отправление серверу команды на переименование файла
	 * 
	 * @param old_filename
	 *            - исходное имя файла
	 * @param new_filename
	 *            - новое имя файла
	 * @return
	 */
	public boolean renameOnServer(String old_filename, String new_filename) {

		// Both lines go out before any reply is read, so the server must take RENAME followed by
		// RENAME_TO as one request.
		serverHandler.sendMessage("RENAME:" + old_filename);
		serverHandler.sendMessage("RENAME_TO:" + new_filename);

		String message = serverHandler.getMessage();
		Logger.syscons("SERVER> " + message);

		if (message.equals("RENAME_OK")) {
			incrementSyncVersion();
			return true;
		}

		if (message.equals("RENAME_ERROR")) return false;

		return false;
	}

	/**
	 * Сравниваем файлы и папки на клиенте и на сервере и синхронизируем их.
	 * Если версия синхронизации клиента не ниже серверной, клиент главный и
	 * изменения отправляются на сервер, иначе главный сервер и файлы
	 * загружаются с сервера на клиент.
	 * 
	 * 
	 */
	public void compareFiles() {

		// The work lists are recreated on every call, so a repeat call starts empty.
		toCopyFromServerList = new ArrayList<>();
		toCopyToServerList = new ArrayList<>();
		clientFilesToSend = new ArrayList<>();
		filesToDelFromServerList = new ArrayList<>();

		File clientFolder = new File(rootDir);

		// Формируем список папок и файлов, которые есть на локальном диске
		try {
			// If the local listing fails, nothing is sent to the server in this call.
			filesOnClient(rootDir);
		} catch (IOException e) {
			Logger.console(Message.CAN_NOT_PREPARE_LOCAL_FILES_LIST);
			Logger.console(e.toString());
			doLogevent(Message.CAN_NOT_PREPARE_LOCAL_FILES_LIST);
			return;
		}

		// Ties go to the client. For example, client 5 and server 5 means the client is master,
		// while client 4 and server 5 means the server is master.
		if (clientSyncVersion >= serverSyncVersion) { // клиент главный
			Logger.debug("Клиент - главный");
			// синхронизируем папки и файлы на клиенте с файлами на сервере
			if (syncDirsClientToServer(sfolders, cfolders)) if (syncFilesClientToServer(
					sfiles, cfiles)) Logger
					.debug("Начальная синхронизация завершена успешно.");
		} else { // сервер главный
			Logger.debug("Сервер - главный");

			// Синхронизируем папки с сервера на клиент
			// Это означает, что папок на клиенте становится столько же сколько
			// на сервере
			syncDirsServerToClient(sfolders, cfolders);

			// Теперь на клиенте создались все папки и можно синхронизировать
			// файлы на клиенте и на сервере

			if (cfiles != null) {
				for (FileHandler sfile : sfiles) {
					// флаг, означающий, что на клиенте имеется файл с таким
					// именем
					int z = 0;

					for (FileHandler cfile : cfiles) {
						if (sfile.getFileName().equals(cfile.getFileName())) {

							z++;
							// Если файл на клиенте новее, чем на сервере, то
							// переименовываем файл на клиенте и помещаем на
							// загрузку с сервера
							if (sfile.getLastModified() < cfile
									.getLastModified()) {
								Logger.debug("Файл на клиенте: "
										+ cfile.getFileName()
										+ " (дата обновления: "
										+ cfile.getLastModified() + ") "
										+ "новее такого же файла на сервере (дата обновления "
										+ sfile.getLastModified() + "). "
										+ "В режиме, когда сервер главный, это можно "
										+ "считать ошибкой.");

								// Если файл на клиенте новее, чем на сервере,
								// то переименовываем файл на клиенте, добавив
								// расширение bak в конце файла
								File sf = new File(rootDir
										+ cfile.getFileName());
								File tf = new File(rootDir
										+ cfile.getFileName() + ".bak");

								if (renameFile(sf, tf)) {
									Logger.syscons("Файл: "
											+ cfile.getFileName()
											+ " переименован в "
											+ cfile.getFileName() + ".bak");
									doLogevent("Файл: "
											+ cfile.getFileName()
											+ " переименован в "
											+ cfile.getFileName() + ".bak");
								}

								toCopyFromServerList.add(sfile.getFileName());

							}

							if (sfile.getLastModified() > cfile
									.getLastModified()) {

								toCopyFromServerList.add(sfile.getFileName());

							}

						}

					}

					if (z == 0) { // файла не было на клиенте
						toCopyFromServerList.add(sfile.getFileName());
					}

				}

				for (FileHandler cfile : cfiles) {
					int z = 0;
					for (FileHandler sfile : sfiles) {
						if (sfile.getFileName().equals(cfile.getFileName())) z++;
					}
					// Local deletions happen before any download starts.
					if (z == 0) { // файла не было на сервере, поэтому
									// удаляем его на клиенте
						if (serverHandler.deleteFile(new File(rootDir
								+ cfile.getFileName()))) {
							Logger.syscons("Файл " + cfile.getFileName()
									+ " удален с клиента.");
							doLogevent("Файл " + cfile.getFileName()
									+ " удален с клиента.");
						}
					}
				}

				if (toCopyFromServerList.size() > 0) {
					Logger.syscons("Файлы для загрузки с сервера:");

					for (String f : toCopyFromServerList) {

						Logger.debug("Принимаем файл: " + f);

						currentProcessEvent(Message.STATUS_RECEIVING + f);

						// A failed download is logged and the loop goes on. The caller gets no
						// result.
						if (!receiveFileByName(f)) {
							doLogevent("Ошибка! Файл не загружен с сервера: " + f);
						}
						else {
							doLogevent("Файл загружен с сервера: " + f);
							currentProcessEvent(Message.STATUS_WAIT);
						}
					}
				}

			}

		}

	}

	/**
	 * Запрашиваем у сервера файл по относительному пути и принимаем его на
	 * клиенте после получения размера и даты обновления файла
	 * 
	 * @return - true в случае успеха, false в случае ошибки
	 */
	private boolean receiveFileByName( String relative_path ) {

		// The check runs before anything is sent, so a refused name leaves the server without a
		// request and the exchange stays in step.
		if (relative_path != null && isInsideRoot(relative_path)) {

			serverHandler.sendMessage("GETFILE:" + relative_path);

			String msg = serverHandler.getMessage();

			// Line shape is FILEINFO:<size>:<time>, with up to 10 and 16 digits. Both values fit
			// in a long. find() also accepts the pattern inside a longer line.
			Pattern p = Pattern.compile("FILEINFO:([0-9]{1,10}):([0-9]{1,16})");
			Matcher m = p.matcher(msg);

			if (m.find()) {
				// The parsed size and time are echoed back in REPLY, which lets the server see
				// what the client understood before it sends any bytes.
				Long size = Long.valueOf(m.group(1));
				Long timestamp = Long.valueOf(m.group(2));

				// Отправляем серверу подтверждение о том, что мы получили от
				// него сведения о файле
				serverHandler.sendMessage("REPLY:" + size + ":" + timestamp);

				msg = serverHandler.getMessage();

				if (msg.equals("READY")) {

					// Мы готовы принять файл
					serverHandler.sendMessage("READY");

					// принимаем файл
					File tmpFile = serverHandler
							.receiveFile(size);

					// Если содержимое нового файла получено
					if (tmpFile != null) {

						// Путь к новому файлу
						File newFile = new File(rootDir + relative_path);

						// Перемещаем временнный файл в папку с синхронизируемыми файлами
						// В newFile лежит полный путь к файлу
						if ( serverHandler.moveFile(tmpFile, newFile) ) {

							// Установим дату обновления файла как на сервере
							newFile.setLastModified(timestamp);

							// Отправляем серверу информацию о том, что файл был
							// получен
							serverHandler.sendMessage("FILE_RECEIVED");

							// This is reached only after the file has been moved into place, given
							// the server's modification time and acknowledged. Because the times
							// now match, the next comparison treats the file as unchanged and does
							// not fetch it again.
							incrementSyncVersion();

							return true;

						} else {
							Logger.debug("Содержимое файла было принято (временный файл "
											+ tmpFile.getName()
											+ "), но не удалось его в файл "
											+ newFile.getName());

							// Every failure after READY is answered with FILE_RECEIVING_ERROR, so
							// the server always gets a final status for the transfer.
							serverHandler.sendMessage("FILE_RECEIVING_ERROR");

							return false;
						}

					} else {
						Logger.debug("Содержимое файла " + relative_path
										+ " не было получено");
						serverHandler.sendMessage("FILE_RECEIVING_ERROR");
						return false;
					}

				} else if (msg.equals("ERROR_REPLAY")) {
					// The server's refusal is spelled ERROR_REPLAY and must match exactly.
					Logger.syscons("SERVER> " + msg);
					return false;
				}

				else {
					Logger.debug("Неожиданное сообщение от сервера:" + msg);
					return false;
				}
			} else if (msg.equals("NO_FILE"))
				return false;
			else return false;
		} else return false;
	}

	private boolean createDir(String dirname) {
		if (!isInsideRoot(dirname)) return false;
		Path path = Paths.get(rootDir + dirname);
		Logger.syscons("createDir: " + path.toString());
		if (serverHandler.createDir(path)) {
			incrementSyncVersion();
			return true;
		}
		else return false;
	}

	private boolean deleteDir(String dirname) {
		File file = new File(rootDir + dirname);
		if (serverHandler.deleteDir(file)) {
			incrementSyncVersion();
			return true;
		}
		else return false;
	}

	/**
	 * The version is raised only when renameTo reports success.
	 */
	private boolean renameFile(File s, File t) {

		if (s.renameTo(t)) {
			incrementSyncVersion();
			return true;
		}
			else return false;
	}

	/**
	 * Отправляем файл "file" серверу. Сервер в ответ сообщает полученный
	 * размер файла, затем готовность принять файл и результат его получения.
	 * 
	 * @param file
	 * @return
	 */
	public boolean sendFile(File file) {
		// A missing path or a directory returns false without sending anything.
		if (file.isFile()) {

			Path base = Paths.get(rootDir);

	
			// The FILE line mirrors the server's listing: FILE:<length>:<time in ms>:<name
			// relative to rootDir>.
			String filename = base.relativize(file.toPath()).toString();
			// Первый шаг: отправляем на сервер команду о том, что хотим
			// отправить ему файл, указываем имя файла и его размер
			serverHandler.sendMessage("FILE:" + file.length() + ":"
					+ file.lastModified() + ":" + filename);

			// Второй шаг: получаем от сервера информацию о том, что он готов
			// принять файл
			String msg = serverHandler.getMessage();

			Pattern p = Pattern.compile("REPLY:([0-9]{1,18})");
			Matcher m = p.matcher(msg);

			// Without a REPLY with a size the upload ends here, rather than waiting for a line the
			// server will not send.
			if (m.find()) {
				Long size = Long.valueOf(m.group(1));

				// Long is unboxed here, so this compares values. For example, REPLY:1024 for a
				// 1024-byte file sends READY.
				if (size == file.length()) // если размер файла, полученный
											// сервером, совпадает с размером
											// файла на клиенте
					serverHandler.sendMessage("READY");
				else {
					serverHandler.sendMessage("ERROR_WRONG_SIZE");
					return false;
				}

			}
			else return false;

			msg = serverHandler.getMessage();

			// Если сервер готов принять файл, отправляем ему файл
			if (msg.equals("READY")) {
				// After READY the raw bytes follow, then exactly one status line is read from the
				// server.
				if (serverHandler.sendRawFile(file)) { // отправляем

					// Получаем ответ от сервера о состоянии получения файла
					String msg1 = serverHandler.getMessage();

					if (msg1.equals("FILE_RECEIVED")) {

						incrementSyncVersion();

						return true;
					} else if (msg1.equals("FILE_RECEIVING_ERROR")) {

						return false;
					}

					else {
						// в противном случае считаем, что произошла ошибка
						System.out.println("Ошибка передачи файла");
						return false;
					}

				} else {
					System.out
							.println("!!!!!!!!!!!! Ошибка sendRawFile(): "
									+ file.toString());

					return false;
				}

			}
		}

		return false;
	}

	/*
	 * Принимаем файлы с сервера
	 */
	public boolean receiveFiles() {
		System.out.println("\nПриём файлов сервера:");

		// Receives one raw file per queued entry. Only the count of the list is used, not the
		// names. It stops at the first failure after telling the server.
		for (int counter = 0; counter < toCopyFromServerList.size(); counter++) {

			if (!serverHandler.receiveRawFile()) {
				serverHandler.sendMessage("FILE_RECEIVING_ERROR");
				return false;
			}

			// Отправляем серверу информацию о том, что файл был
			// получен
			serverHandler.sendMessage("FILE_RECEIVED");

			incrementSyncVersion();

		}
		return true;
	}

	/**
	 * отправляем серверу список папок, которые нужно создать на сервере
	 * 
	 * @param foldersList
	 * @return
	 */
	public boolean sendFoldersListToCreate(ArrayList<String> foldersList) {
		boolean result = false;
		String msg;
		// Sends a header, one CREATE_DIR line per name and an end marker, then reads until
		// DIRS_TO_CREATE_RECEIVED. Other lines in between are discarded. End of stream or an
		// IOException gives false.
		serverHandler.sendMessage("DIRS_TO_CREATE");

		for (String f : foldersList) {
			if (f != "") {
				serverHandler.sendMessage("CREATE_DIR:" + f);
			}
		}

		serverHandler.sendMessage("END_DIRS_TO_CREATE");

		try {
			while (true) {

				// Получаем подтверждение от сервера
				if ((msg = inMessage.readLine()) != null) {
					if (msg.equals("DIRS_TO_CREATE_RECEIVED")) {
						Logger.syscons("SERVER> " + msg);
						result = true;
						break;
					}
				} else break;
			}
		} catch (IOException e) {
			e.printStackTrace();

		}
		return result;
	}

	/**
	 * Отправка серверу списка папок, которые нужно удалить
	 * @param foldersList
	 * @return
	 */
	public boolean sendFoldersListToDelete(ArrayList<String> foldersList) {
		boolean result = false;
		String msg;

		// Follows the same pattern with DEL_DIR lines and the DIRS_TO_DELETE_RECEIVED
		// confirmation.
		serverHandler.sendMessage("DIRS_TO_DELETE");

		for (String f : foldersList) {
			if (f != "") {
				serverHandler.sendMessage("DEL_DIR:" + f);
			}
		}

		serverHandler.sendMessage("END_DIRS_TO_DELETE");

		try {
			while (true) {

				// Получаем подтверждение от сервера
				if ((msg = inMessage.readLine()) != null) {

					if (msg.equals("DIRS_TO_DELETE_RECEIVED")) {
						Logger.debug("SERVER> " + msg);
						result = true;
						break;
					}
				} else break;
			}
		} catch (IOException e) {
			e.printStackTrace();

		}
		return result;

	}

	/**
	 * Listeners run on the caller's thread in the order they were added. An exception from one
	 * stops the rest and reaches the caller.
	 */
	private void doLogevent(String message) {
		for (LogeventListener lel : leListeners) {
			lel.logevent(message);
		}
	}

	/**
	 * присоединим слушателя событий записи сообщений в лог
	 * 
	 * @param listener
	 */
	public void addLogeventListener(LogeventListener listener) {
		leListeners.add(listener);
	}

	/**
	 * Получаем список слушателей событий вывода сообщений в лог
	 * @return
	 */
	public LogeventListener[] getLogeventListeners() {
		// Returns a new array, so changing it does not change the registered listeners.
		return leListeners.toArray(new LogeventListener[leListeners.size()]);
	}

	/**
	 * удаляем из списка слушателей событий на запись в лог данного слушателя
	 * @param listener
	 */
	public void removeLogeventListener(LogeventListener listener) {
		// add allows duplicates. remove drops only the first equal entry.
		leListeners.remove(listener);
	}

	/**
	 * присоединим слушателя событий текущего действия
	 * 
	 * @param listener
	 */
	public void addCurrentProcessListener(CurrentProcessListener listener) {
		cpListeners.add(listener);
	}

	/**
	 * Получаем список слушателей событий текущего действия
	 * @return
	 */
	public CurrentProcessListener[] getCurrentProcessListeners() {
		return cpListeners
				.toArray(new CurrentProcessListener[cpListeners.size()]);
	}

	/**
	 * удаляем из списка слушателей событий текущего действия данного слушателя
	 * @param listener
	 */
	public void removeCurrentProcessListener(CurrentProcessListener listener) {
		cpListeners.remove(listener);
	}

	private void currentProcessEvent(String message) {
		for (CurrentProcessListener cpl : cpListeners) {
			cpl.current(message);
		}
	}

}
