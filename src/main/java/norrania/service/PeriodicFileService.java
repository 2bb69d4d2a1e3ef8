/*
 * Spring service that saves periodic file records and finds them by name or by their full path on
 * disk.
 */
package norrania.service;

import norrania.model.file.PeriodicFile;
import norrania.persistence.PeriodicFileRepository;

import java.io.File;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PeriodicFileService {

	@Autowired
	PeriodicFileRepository periodicFileRepository;

	@PersistenceContext
	private EntityManager em;

	@Transactional
	public PeriodicFile save(PeriodicFile periodicFile) {
		return periodicFileRepository.save(periodicFile);
	}

	public PeriodicFile findByName(String name) {
		return periodicFileRepository.findByName(name);
	}

	/**
	 * A path such as /data/a/b.tif splits into the directory /data/a and the name b.tif. The
	 * directory is matched against the joined statistic's directoryPath, and the name against the
	 * file's own fileName.
	 */
	public PeriodicFile findByFilePath(String filePath) {
		File diskFile = new File(filePath);
		String fileName = diskFile.getName();
		String directoryPath = diskFile.getParent();
		// getSingleResult throws when no row matches or when more than one does. A bare name with
		// no directory gives a null parent, which the equality never matches, so that case throws
		// too.
		return (PeriodicFile) em
				.createQuery(
						"SELECT f FROM PeriodicFile f JOIN f.statistic s WHERE s.directoryPath=:directoryPath AND f.fileName=:fileName")
				.setParameter("directoryPath", directoryPath).setParameter("fileName", fileName)
				.getSingleResult();
	}

}
