package com.melraro.nms.server;

import com.melraro.nms.model.visualAttributes.File;

import java.util.Collection;

import javax.ejb.Remote;

/**
 * Remote view of the stored files and their metadata.
 */
@Remote
public interface FileServiceRemote extends Service {

    Collection<String> findAllFilesNames();

    File getFileEntity(String fileName, File.FileType type);

    /**
     * Scaled preview of the stored image, or null if there is no such image.
     */
    byte[] getImageFilePreview(String filename);

    /**
     * 0 when no file has that name.
     */
    long getFileId(String fileName);

    Collection<String> getFilesNamesbyType(File.FileType type);

    /**
     * null for an unknown id.
     */
    String getFileName(long id);

    /**
     * -1 when there is no such file.
     */
    int getFileLength(String fileName, File.FileType type);
}
