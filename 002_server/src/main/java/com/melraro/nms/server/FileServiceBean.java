/*
 * Looks up stored File entities and their names through EntityServiceLocal named queries, all run
 * on the eager persistence context. getFileEntity is the shared lookup by name and type that the
 * preview and length methods build on. Blank names short-circuit to null or 0 without a query.
 */
package com.melraro.nms.server;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.StringUtil;
import com.melraro.nms.model.visualAttributes.File;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This service retrieves stored files and their metadata
 * 
 */

@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class FileServiceBean implements FileServiceRemote {
  @SuppressWarnings("unused")
  private static final Logger log = LoggerFactory.getLogger(FileServiceBean.class);

  @EJB(beanInterface = EntityServiceLocal.class)
  private EntityServiceLocal entityService;

  /** {@inheritDoc} */
  public String getName() {
    return "FileServiceRemote";
  }

  /** {@inheritDoc} */
  public Collection<String> findAllFilesNames() {
    // Passes null parameters, which binds nothing.
    return entityService.getEntities("File.findAllNames", null, true, true);
  }

  /** {@inheritDoc} */
  public File getFileEntity(String fileName, File.FileType type) {
    // Blank names return null before any query runs.
    if (StringUtil.isBlank(fileName)) {
      return null;
    }
    Map<String, Object> properties = new HashMap<String, Object>(MapUtil.getSize(2));
    properties.put("name", fileName);
    properties.put("type", type);
    // Query errors and missing rows both come back as null from getEntity.
    return entityService.getEntity("File.findByNameAndType", properties, true, true);
  }

  /** {@inheritDoc} */
  public byte[] getImageFilePreview(String filename) {
    ImageScale scale = new ImageScale();
    byte[] result = null;
    // Only files of type IMAGES are scaled; the result is null when no such file exists.
    File file = getFileEntity(filename, File.FileType.IMAGES);
    if (file != null) {
      result = scale.scaleImage(file.getData());
    }
    return result;

  }

  /** {@inheritDoc} */
  public long getFileId(String fileName) {
    if (StringUtil.isBlank(fileName)) {
      // 0 stands for no file, both for a blank name and for no match.
      return 0;
    }
    File file = entityService.getEntity("File.findByName", Collections.singletonMap("name", (Object) fileName), true, true);
    return file != null ? file.getId() : 0;
  }

  /** {@inheritDoc} */
  public Collection<String> getFilesNamesbyType(File.FileType type) {
    List<String> filesName = entityService.getEntities("File.findAllNamesByType", Collections.singletonMap("fileType", (Object) type), true, true);
    return filesName;
  }

  /** {@inheritDoc} */
  public String getFileName(long id) {
    // Lookup by primary key; null when no file has this id.
    File file = entityService.getEntity(File.class, id, true);
    return file != null ? file.getName() : null;
  }

  /** {@inheritDoc} */
  public int getFileLength(String fileName, File.FileType type) {
    File file = getFileEntity(fileName, type);
    // -1 marks a missing file; otherwise the result is the byte count of its stored data.
    return file != null ? file.getData().length : -1;
  }
}
