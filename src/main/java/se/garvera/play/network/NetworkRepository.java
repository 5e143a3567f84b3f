package se.garvera.play.network;

import se.garvera.play.network.datasource.RemoteDataSource;

/**
 * What the screens ask of the network; NetworkManager serves it from a RemoteDataSource.
 */
public interface NetworkRepository extends RemoteDataSource {
}
