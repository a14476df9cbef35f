/*
 * Runs a Thrift server on TCP port 9090 that answers Servidor calls with one Microservicio
 * handler. That handler is shared by all worker threads of the pool, so several clients can be
 * served at once.
 */
package distribuidos;

import Thrift.Servidor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

public class Comunicacion implements Runnable {

    @Override
    public void run() {
        try {
            TServerSocket socket = new TServerSocket(9090);
            Servidor.Processor<Microservicio> processor = new Servidor.Processor<>(new Microservicio());
            TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(processor));
            // serve() blocks the thread executing run() for as long as the server is running.
            server.serve();
        } catch (TTransportException ex) {
            // If port 9090 cannot be bound, the failure is only logged and run() returns with
            // nothing listening.
            Logger.getLogger(Comunicacion.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
