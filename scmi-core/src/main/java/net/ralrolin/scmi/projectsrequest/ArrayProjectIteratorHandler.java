/*
 * Project iterator backed by a fixed collection or array of definitions, yielding them in the
 * iteration order of the collection it was given.
 */
package net.ralrolin.scmi.projectsrequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ProjectDefinition;

public class ArrayProjectIteratorHandler extends AbstractProjectIteratorHandler<ProjectDefinition> {

  private Iterator<ProjectDefinition> _iterator;

  public ArrayProjectIteratorHandler(Collection<ProjectDefinition> list) {
    setProjects(list);
  }

  public ArrayProjectIteratorHandler(ProjectDefinition ... list) {
    this(Arrays.asList(list));
  }

  /**
   * Starting from an empty HashSet means the iteration is empty until setProjects is called.
   */
  public ArrayProjectIteratorHandler() {
    this(new HashSet<ProjectDefinition>());
  }

  /**
   * Copies into a new ArrayList, so later changes to the caller's collection do not affect
   * iteration. Each call replaces the iterator, which restarts from the first project.
   */
  public void setProjects(Collection<ProjectDefinition> list) {
    _iterator = new ArrayList<ProjectDefinition>(list).iterator();
  }

  public void setProjects(ProjectDefinition ... list) {
    setProjects(Arrays.asList(list));
  }

  @Override
  public boolean hasNextImpl() throws ScmiException {
    return _iterator.hasNext();
  }

  /**
   * Past the end this throws the list iterator's NoSuchElementException.
   */
  public ProjectDefinition next() throws ScmiException {
    return _iterator.next();
  }
}
