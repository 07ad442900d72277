package com.melraro.nms.server;

import com.melraro.nms.common.StringUtil;
import com.melraro.nms.model.AlertConfig;
import com.melraro.nms.model.PerformanceProfile;
import com.melraro.nms.model.PerformanceProperty;
import com.melraro.nms.model.Project;
import com.melraro.nms.model.listener.EntityListenerAdapter;
import com.melraro.nms.server.webservice.alertTicket.AlertTicketWebservice;
import com.melraro.nms.server.webservice.alertTicket.GenericTicketWebservice;
import com.melraro.nms.server.webservice.alertTicket.MockWebservice;
import com.melraro.nms.server.webservice.alertTicket.WebServiceInterface;
import com.melraro.nms.server.webservice.redundant.RedundantInterface;
import com.melraro.nms.server.webservice.redundant.RedundantWebServiceClient;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches per-project ticket and redundant web services, keyed by project id, and keeps them in
 * step with entity persist, update and remove events.
 */
public class ProjectWebServiceManager extends EntityListenerAdapter {


	private static final Logger log =LoggerFactory.getLogger(ProjectWebServiceManager.class);

	//mock ticket web service used for fallback!
	private static final WebServiceInterface mockWebService = MockWebservice.instance;
	//maps project id -> ticket web service
	private Map<Long, WebServiceInterface> ticketWebServices;
	//maps project id -> redundant nms web service
	private Map<Long, RedundantInterface> redundantNmsWebServices;
	//maps project id -> project
	private Map<Long, Project> projects;

	/**
	 * One fair lock guards all three maps, so a project and its cached services are always read
	 * and changed together.
	 */
	private final Lock lock = new ReentrantLock(true);



	/**
	 * Loads every project once at construction; later changes arrive only through the entity
	 * listener callbacks.
	 */
	public ProjectWebServiceManager(EntityServiceLocal entityService){
		//initialize maps
		this.projects = new HashMap<Long, Project>();
		this.ticketWebServices = new HashMap<Long, WebServiceInterface>();
		this.redundantNmsWebServices = new HashMap<Long, RedundantInterface>();

		//load all projects into 'projects' map
		@SuppressWarnings("unchecked")
		List<Project> _projects =
			entityService.getEntities("Project.findAll", null, true, true);
		for(Project project: _projects)
			this.projects.put(project.getId(), project);
	}



	/**
	 * Returns a web service implementation for the project that has the given id, or a mock object,
	 * if no web service could be created for this project.
	 * @param projectId
	 * @return ticket web service
	 */
	public WebServiceInterface getTicketWebService(long projectId){
		// Callers always get a non-null service; the mock is returned but never cached, so
		// creation is retried on each call.
		WebServiceInterface webService = mockWebService;

		this.lock.lock();
		try{
			//try to get webService for project
			WebServiceInterface tmpWebService = this.ticketWebServices.get(projectId);

			// A project with no working service is probed again on every call, which may repeat
			// network tests.
			if(tmpWebService == null){
				//new project id? get the project
				Project project = this.projects.get(projectId);
				if(project != null){
					//try to create a suited web service
					tmpWebService = createTicketWebService(project);
					if(tmpWebService != null){
						log.debug("webservice for project {} is instance of {}", project.getName(), tmpWebService.getClass().getSimpleName());
						//cache the ticket web service
						this.ticketWebServices.put(projectId, tmpWebService);
					}
				}
			}

			if(tmpWebService != null)
				webService = tmpWebService;
		}
		finally{
			this.lock.unlock();
		}

		//return mock implementation, if no web service could be found.
		return webService;
	}


	/**
	 * Returns a web service implementation for the project that has the given id, or null,
	 * if no web service could be created for this project.
	 * @param projectId
	 * @return nms redundant web service
	 */
	public RedundantInterface getRedundantNmsWebService(long projectId){
		// Unlike the ticket lookup, this returns null when the project is unknown or has no
		// redundant address.
		RedundantInterface webService = null;

		this.lock.lock();
		try{
			webService = this.redundantNmsWebServices.get(projectId);

			if(webService == null){
				//new project id? get the project
				Project project = this.projects.get(projectId);
				if(project != null){
					//try to create a suited web service
					webService = createRedundantNmsWebService(project);
					if(webService != null){
						this.redundantNmsWebServices.put(projectId, webService);
					}
				}
			}
		}
		finally{
			this.lock.unlock();
		}

		return webService;
	}


	/**
	 * Returns the project with the given id or null, if id is unknown.
	 * @param projectId
	 * @return
	 */
	public Project getProject(long projectId){
		this.lock.lock();
		try{
			return this.projects.get(projectId);
		}
		finally{
			this.lock.unlock();
		}
	}


	/**
	 * Returns a set of all projects.
	 * @return
	 */
	public Set<Project> getProjects(){
		this.lock.lock();
		try{
			// Returns a copy so callers can iterate without holding the lock.
			return new HashSet<Project>(this.projects.values());
		}
		finally{
			this.lock.unlock();
		}
	}


	/**
	 * Puts the new project into the map.
	 */
	@Override
	public void postPersist(Object entity) {
		if(entity instanceof Project){
			this.lock.lock();
			try{
				Project project = (Project)entity;
				this.projects.put(project.getId(), project);
			}
			finally{
				this.lock.unlock();
			}
		}
	}


	/**
	 * Updates the project in the map, resets the web services for the project if necessary
	 */
	@Override
	public void postUpdate(Object entity) {
		boolean isProject = entity instanceof Project;
		boolean isPerformanceProfile = entity instanceof PerformanceProfile;
		boolean isPerformanceProperty = entity instanceof PerformanceProperty;
		boolean isAlertConfig = entity instanceof AlertConfig; 

		// Performance profiles, properties and alert configs are handled so their owning project
		// replaces the cached one.
		if (isProject || isPerformanceProfile || isPerformanceProperty || isAlertConfig) {
			this.lock.lock();
			try{
				Project project = null;
				if(isProject) {
					project = (Project) entity;				
				}
				else if (isPerformanceProfile || isPerformanceProperty) {
					PerformanceProfile perfProf = isPerformanceProfile ? 
							(PerformanceProfile)entity : ((PerformanceProperty)entity).getPerformanceProfile();
							if (perfProf!=null) project = perfProf.getProject();
				}
				else if (isAlertConfig) {
					AlertConfig alertConfig = (AlertConfig)entity;
					project = alertConfig.getProject();				
				}

				if(project!=null) {
					//put new project
					Project oldProject = this.projects.put(project.getId(), project);
					//if project was edited, we have to reset the stored urls
					if(isProject && oldProject != null){
						oldProject.getTicketCreationUrl();
						String oldRedundantNmsAddress = oldProject.getRedundantNmsAddress();

						//the ticket web service is recreated right away, the redundant nms web service
						//is removed if its address changed and recreated on next access
						this.ticketWebServices.remove(project.getId());
						// Safe to call while holding the lock because ReentrantLock lets this
						// thread re-enter.
						getTicketWebService(project.getId());
						// A blank old address always drops the cache, so a newly set address takes
						// effect on next access.
						if(StringUtil.isBlank(oldRedundantNmsAddress) || ! oldRedundantNmsAddress.equals(project.getRedundantNmsAddress()))
						{
							this.redundantNmsWebServices.remove(project.getId());
						}
					}
				}
			}
			finally{
				this.lock.unlock();
			}
		}
	}


	/**
	 * Removes a project including its web services from the maps
	 */
	@Override
	public void postRemove(Object entity) {
		if(entity instanceof Project){
			this.lock.lock();
			try{
				Project project = (Project)entity;
				this.projects.remove(project.getId());
				this.ticketWebServices.remove(project.getId());
				this.redundantNmsWebServices.remove(project.getId());
			}
			finally{
				this.lock.unlock();
			}
		}
	}


	/**
	 * Creates a new TicketWebService for the given project
	 * @param project
	 * @return
	 */
	private WebServiceInterface createTicketWebService(Project project){

		// The generic service is tried first; the alert service only if the generic test fails.
		WebServiceInterface webService = null;
		try {
			// a generic ticket webservice only requires the ticketCreationUrl to work...
			webService = new GenericTicketWebservice(project.getTicketCreationUrl(), project.getId(), this);
			if (webService.test())
				return webService;

			webService = new AlertTicketWebservice(project.getTicketCreationUrl(), project.getId(), this);
			if (webService.test())
				return webService;

			// this project has no ticketwebservice according to its ticketcreation url
			return null;
		}
		catch (Exception e) {
			log.error("error creating TicketWebService for project " + project.getName(), e);
			webService = null;
		}
		// After an exception nothing is returned, so nothing is cached and creation is retried.
		return webService;
	}


	/**
	 * creates a new RedundantNmsWebService for the given project
	 * @param project
	 * @return web service
	 */
	private RedundantInterface createRedundantNmsWebService(Project project){
		RedundantInterface webService = null;
		String address = null;

		try{
			// A blank address gives null, meaning no redundant service for the project.
			address = project.getRedundantNmsAddress();
			if(StringUtil.isNotBlank(address)){
				URL url = new URL(address);
				// A URL without an explicit port passes -1 as the port.
				webService = new RedundantWebServiceClient(url.getHost(), url.getPort());
				((RedundantWebServiceClient)webService).setProjectName(project.getName());
			}
		}
		catch(Exception e){
			log.error("error creating RedundantNmsWebService for project " + project.getName(), e);
		}

		return webService;
	}
}
