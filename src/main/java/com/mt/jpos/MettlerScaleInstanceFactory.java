package com.mt.jpos;

import java.lang.reflect.Constructor;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/** JposServiceInstanceFactory used by the jpos loader support
 *  to create the service instance named by the 'serviceClass' property on demand.
 *  <br>
 */
public class MettlerScaleInstanceFactory
	implements JposServiceInstanceFactory
{
	/**
	 * Fails with JPOS_E_NOSERVICE when the entry has no serviceClass property.
	 */
	public JposServiceInstance createInstance(String logicalName,JposEntry jposEntry) throws JposException {
		if (!jposEntry.hasPropertyWithName("serviceClass")) {
			throw new JposException(jpos.JposConst.JPOS_E_NOSERVICE,"JposEntry does not contain the mandatory 'serviceClass' property");
		}
		JposServiceInstance rv = null;
		try {
			String serviceClass = (String)jposEntry.getPropertyValue("serviceClass");
			Class clss =  Class.forName(serviceClass);
			Class[] constructorParameterClasses = {};
			// getConstructor finds only a public no-argument constructor, so the service class
			// must declare one.
			Constructor constr = clss.getConstructor(constructorParameterClasses);
			// The empty Class[] cast to Object[] is an empty argument list, which is valid only
			// because the array is empty.
			rv = (JposServiceInstance)constr.newInstance((Object[]) constructorParameterClasses);
			// Only MettlerL2SCScaleService instances receive the JposEntry. Any other class is
			// returned without it.
			if (rv instanceof MettlerL2SCScaleService) {
				// Pass the JposEntry on to the service
				((MettlerL2SCScaleService)rv).setJposEntry(jposEntry);
			}
		} catch (Exception genEx) {
			// Every failure ends up here with the original exception not attached. That includes
			// an unknown class, no public constructor, a failed constructor, or a
			// ClassCastException.
			throw new JposException(jpos.JposConst.JPOS_E_NOSERVICE,    
							"Unable to obtain the service instance");
		}
		return rv;
	}
}
