-- Database, user and table for the authenticator (MariaDB).
-- Load as the database root: mysql < src/main/sql/authenticator.sql
-- Loading it again does no harm.

CREATE DATABASE IF NOT EXISTS authenticator;

-- TCP connections to localhost may be seen as coming from 127.0.0.1
CREATE USER IF NOT EXISTS 'authenticator'@'localhost' IDENTIFIED BY 'authenticator';
CREATE USER IF NOT EXISTS 'authenticator'@'127.0.0.1' IDENTIFIED BY 'authenticator';
GRANT ALL PRIVILEGES ON authenticator.* TO 'authenticator'@'localhost';
GRANT ALL PRIVILEGES ON authenticator.* TO 'authenticator'@'127.0.0.1';

USE authenticator;

CREATE TABLE IF NOT EXISTS users (
    user_id           VARCHAR(64)  NOT NULL PRIMARY KEY,
    user_description  VARCHAR(255),
    password          BLOB         NOT NULL,
    gsm_subscriber_id VARCHAR(32)  NOT NULL,
    date_created      DATE         NOT NULL
);
