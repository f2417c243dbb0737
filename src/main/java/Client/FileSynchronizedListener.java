package Client;

import java.io.File;

/**
 * Слушатель событий синхронизации файлов с сервером.
 */
public interface FileSynchronizedListener {

    void fileSynchronizedFinished(File file);

    void fileSynchronizedResult(String message);
}
