CREATE TABLE action_log (
    id VARCHAR(255) PRIMARY KEY,
    lasttime VARCHAR(10)
)
