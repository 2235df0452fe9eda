package blackboard.persist.gradebook.impl;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Loader;

public interface AttemptDbLoader extends Loader
{
  String TYPE = "AttemptDbLoader";
  DbLoaderFactory<AttemptDbLoader> Default = DbLoaderFactory.newInstance(AttemptDbLoader.class, TYPE);

}
