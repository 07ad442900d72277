/*
 * Builds EclipseLink descriptors for the given entity classes and creates their tables, optionally
 * dropping them first. JPA metadata processing runs against a fresh Project on the supplied
 * session. Each class's main table is then renamed to the name mapped to it, and SchemaManager
 * writes the DDL. createTable wraps a single class into the map that createTables takes. main
 * shows how such a session is set up: a MySQL login, a JPAConversionManager on the platform, then
 * loginAndDetectDatasource.
 */
package com.melraro.nms.server.eclipselink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.spi.PersistenceUnitInfo;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.helper.JPAConversionManager;
import org.eclipse.persistence.internal.jpa.deployment.SEPersistenceUnitInfo;
import org.eclipse.persistence.internal.jpa.metadata.MetadataProcessor;
import org.eclipse.persistence.internal.jpa.metadata.accessors.classes.ClassAccessor;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.internal.sessions.DatabaseSessionImpl;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.sessions.DatabaseLogin;
import org.eclipse.persistence.sessions.Project;
import org.eclipse.persistence.tools.schemaframework.SchemaManager;

/**
 * Class to create database schema.
 */
public class TableCreator
{
	private DatabaseSessionImpl databaseSession;

	public TableCreator(DatabaseSessionImpl databaseSession)
	{
		this.databaseSession = databaseSession;
	}

	public void createTable(Class<?> _class, String tableName, boolean shouldDropFirst)
	{
		Map<Class<?>, String> tableNames = new HashMap<Class<?>, String>(2);
		tableNames.put(_class, tableName);
		createTables(tableNames, shouldDropFirst);
	}

	public void createTables(Map<Class<?>, String> classes, boolean shouldDropFirst)
	{
		// A new Project replaces the session's current one, so the session describes only the
		// classes passed to this call.
		Project project = new org.eclipse.persistence.sessions.Project(databaseSession.getDatasourceLogin());
		databaseSession.setProject(project);

		SEPersistenceUnitInfo info = new SEPersistenceUnitInfo();
		// Listing the class names as managed classes makes metadata processing read the
		// annotations of exactly these classes.
		for (Class<?> _class : classes.keySet())
			info.getManagedClassNames().add(_class.getName());
		
		_MetadataProcessor metadataProcessor = new _MetadataProcessor(info, databaseSession, TableCreator.class.getClassLoader(), false, false);
		// The class list is initialised between the mapping-file pass and the ORM metadata pass;
		// initPersistenceUnitClasses is protected, so the nested subclass exposes it.
		metadataProcessor.processEntityMappings(org.eclipse.persistence.internal.jpa.deployment.PersistenceUnitProcessor.Mode.ALL);
		metadataProcessor.initPersistenceUnitClasses();
		metadataProcessor.processORMMetadata(org.eclipse.persistence.internal.jpa.deployment.PersistenceUnitProcessor.Mode.ALL);

		List<ClassDescriptor> descriptors = new ArrayList<ClassDescriptor>();
		
		for (ClassAccessor classAccessor : metadataProcessor.getProject().getAllAccessors())
		{
			ClassDescriptor classDescriptor = classAccessor.getDescriptor().getClassDescriptor();
			descriptors.add(classDescriptor);

			// Metadata processing leaves class names on the descriptor and its mappings; these
			// lines resolve them to loaded classes with this class's loader before the descriptors
			// are added to the session.
			classDescriptor.setJavaClass(org.eclipse.persistence.internal.jpa.metadata.MetadataHelper.getClassForName(classAccessor.getJavaClassName(), TableCreator.class.getClassLoader()));

			for (DatabaseMapping databaseMapping : (List<DatabaseMapping>) classDescriptor.getMappings())
				databaseMapping.convertClassNamesToClasses(TableCreator.class.getClassLoader());
		}

		// Registers the descriptors with the project and the session, which lets
		// getDescriptor(Class) find them below.
		project.addDescriptors(descriptors, databaseSession);
		for (Class<?> _class : classes.keySet())
		{
			ClassDescriptor descriptor = databaseSession.getDescriptor(_class);
			// Overrides the table name taken from the annotations, e.g. a map entry {Device.class
			// -> "DEVICE_2"} makes the generated DDL use DEVICE_2.
			descriptor.getTable(descriptor.getTableName()).setName(classes.get(_class));
		}

		SchemaManager mgr = new SchemaManager(databaseSession);
		try
		{
			// With dropping, sequence tables and foreign-key constraints are also created; without
			// it, only foreign-key constraints are requested on top of the tables.
			if (shouldDropFirst)
				mgr.replaceDefaultTables(true, true);
			else
				mgr.createDefaultTables(true);
		}
		finally
		{
			// Closing in finally releases the DDL writer even when table creation throws.
			mgr.closeDDLWriter();
		}
	}

	/**
	* Exposes the protected initPersistenceUnitClasses method of MetadataProcessor
	* so that metadata can be processed here.
	*/
	private static class _MetadataProcessor extends MetadataProcessor
	{
		/**
		 * Fixes the remaining MetadataProcessor options to false, an empty property map and null,
		 * so only the loader and the two lazy/weaving flags vary.
		 */
		public _MetadataProcessor(PersistenceUnitInfo puInfo, AbstractSession session, ClassLoader loader, boolean enableLazyForOneToOne, boolean weaveEager)
		{
			super(puInfo, session, loader, enableLazyForOneToOne, weaveEager, false, false, false, new HashMap<String, Object>(), null);
		}

		@Override
		public void initPersistenceUnitClasses()
		{
			super.initPersistenceUnitClasses();
		}
	}
	
	public static void main(String[] args) throws ClassNotFoundException
	{
		String username = "root";
		String password = "changeme";
		String url = "jdbc:mysql://localhost:3306/nms";
		// Loads the MySQL JDBC driver class; a missing driver surfaces as ClassNotFoundException
		// from main.
		Class.forName("com.mysql.jdbc.Driver");
		
		DatabaseLogin databaseLogin = new DatabaseLogin();
		databaseLogin.setDatabaseURL(url);
		databaseLogin.setUserName(username);
		databaseLogin.setPassword(password);

		DatabaseSessionImpl databaseSession = new DatabaseSessionImpl(databaseLogin);
		
		// The conversion manager is installed on the platform before login.
		databaseSession.getPlatform().setConversionManager(new JPAConversionManager());
		
		databaseSession.loginAndDetectDatasource();

		TableCreator tableWriter = new TableCreator(databaseSession);
		
		databaseSession.disconnect();
	}
	
}
